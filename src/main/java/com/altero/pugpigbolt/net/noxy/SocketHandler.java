/*
 * Serves one accepted local connection. run parses the request and answers a favicon request from
 * bytes held in WebServer. Any other URI goes to the app downloader, and its callback,
 * handleAsyncResponse, writes the reply. The socket stays open across that asynchronous step and
 * is closed when handleAsyncResponse finishes, or directly on the parse-error and favicon paths,
 * each followed by a timing log. Relayed responses keep the upstream status and most headers, but
 * Cache-Control is replaced with no-cache and Transfer-Encoding is dropped.
 */
package com.altero.pugpigbolt.net.noxy;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.webview.NoxyOfflineErrorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import okhttp3.Response;
import okhttp3.ResponseBody;

class SocketHandler implements Runnable {

	private final Socket socket;
	private HTTPRequest request;
	private final String baseURL;
	private final String id;

	private final Date started;


	SocketHandler(Socket socket, String baseURL) {
		this.socket = socket;
		this.baseURL = baseURL;
		// The identity hash in hex, used only to tie together the log lines of one connection.
		this.id = Integer.toHexString(hashCode());
		this.started = new Date();
	}

	@Override
	public void run() {
		try {
			InputStream is = socket.getInputStream();
			request = new HTTPRequest(is, baseURL);
			// A parse failure gets a 500 reply carrying the parser's message, and the downloader
			// is not called.
			if (request.errorMessage != null) {
				write500(request.errorMessage);
				closeSocket();
				logFinish();
				return;
			}
			App.getLog().d("Socket %s: Request %s", id, request.requestURI);

			// Serve the favicon locally
			if (request.requestURI.endsWith("/favicon.ico")) {
				byte[] data = WebServer.FAVICON_ICO;
				StringBuilder sb = new StringBuilder();
				sb.append("HTTP/1.1 200 OK\n");
				sb.append("Cache-Control: max-age=31536000\n");
				sb.append(String.format(Locale.US, "Content-Length: %s\n", data.length));
				sb.append("\n");
				// Status line, headers, blank separator line and icon bytes are joined into one
				// array and written in a single call.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				baos.write(data);
				OutputStream os = socket.getOutputStream();
				os.write(baos.toByteArray());
				os.flush();
				closeSocket();
				logFinish();
				return;
			}

			// Offload to the downloader
			App.getDownloader().download(request.requestURI,
										 CachePolicy.HTTP_STANDARD_STALE_FALLBACK,
										 new Timeout(2),
										 (response, exception) -> handleAsyncResponse(response));
		} catch (Exception e) {
			App.getLog().w("Socket %s: Failed to handle request: %s %s",
						   id, e.getLocalizedMessage(), request!=null?request.requestURI:"");
		}
	}

	private void handleAsyncResponse(Response response){
		try {
			App.getLog().d("Socket %s: Response %s",
						id, response==null?"( )":response.code());

			// A null response means the downloader produced nothing. While the device reports a
			// connection the client gets 404 Unavailable; otherwise it gets the offline page from
			// NoxyOfflineErrorHelper.
			if (response == null) {
				// Offline/unavailable
				if (App.getDevice().isConnected()) {
					write404("Unavailable");
				} else {
					writeFAIL();
				}
				return;
			}

			// Response
			int contentLength = -1;
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(Locale.US, "HTTP/1.1 %s %s\n", response.code(), response.message()));
			for (String name : response.headers().names()) {
				if (name != null) {
					// Save content length to a variable for later "outbound validation"
					if (name.toLowerCase().equals("content-length")) {
						try {
							// An unparsable value leaves contentLength at -1, so no Content-Length
							// header is sent and the length check below is skipped.
							contentLength = Integer.parseInt(response.header(name));
						} catch (NumberFormatException ignore) {
						}
						// Cache-Control is replaced below
					} else if (!name.toLowerCase().equals("cache-control")
							&& !name.toLowerCase().equals("transfer-encoding")) {
						sb.append(String.format(Locale.US, "%s: %s\n", name, response.header(name)));
					}
				}
			}
			sb.append("Cache-Control: no-cache, no-store, must-revalidate\n");
			if (contentLength != -1) {
				sb.append(String.format(Locale.US, "Content-Length: %s\n", contentLength));
			}
			sb.append("\n");
			ResponseBody resBody = response.body();
			if (resBody != null) {
				int bytesWritten = 0;
				OutputStream os = socket.getOutputStream();
				InputStream is = resBody.byteStream();
				os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				try {
					int bytesRead;
					byte[] buf = new byte[2048];
					while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
						bytesWritten += bytesRead;
						os.write(buf, 0, bytesRead);
					}
					// Example: the header says 1000 but the stream ends at 900. The 900 bytes are
					// already sent, and the IOException is caught below and logged before the
					// socket closes.
					if (contentLength != -1 && bytesWritten != contentLength) {
						throw new IOException(
								"Content-Length (" + contentLength +
										") and stream length (" + bytesWritten +
										") disagree");
					}
				} finally {
					resBody.close();
					is.close();
				}
				os.flush();
			} else {
				App.getLog().w("Socket %s: Failed to get response body: %s",
							  id, request != null ? request.requestURI : "");
				write500("Failed to get response body");
			}

		} catch (Exception e) {
			App.getLog().w("Socket %s: Failed to handle request: %s %s",
						   id, e.getLocalizedMessage(), request!=null?request.requestURI:"");
		} finally {
			try {
				// Closing the response here also covers paths that threw before the body's own
				// close ran.
				if (response != null) {
					if (response.body() != null) {
						response.close();
					}
				}
			} catch (Exception e) {
				App.getLog().w("Socket %s: Failed to close response: %s %s",
							   id, e.getLocalizedMessage(), request!=null?request.requestURI:"");
			}
			// Every path through handleAsyncResponse ends here, closing the socket and logging the
			// duration.
			closeSocket();
			logFinish();
		}
	}

	private void closeSocket() {
		try {
			socket.close();
		} catch (Exception e) {
			App.getLog().w("Socket %s: Failed to close socket: %s %s",
						   id, e.getLocalizedMessage(), request!=null?request.requestURI:"");
		}
	}

	private void logFinish() {
		Date now = new Date();
		// Milliseconds become seconds: 1500 ms is logged as Duration=1.5s.
		float duration = (now.getTime() - started.getTime()) / 1000.0F;
		App.getLog().d("Socket %s: Duration=%ss %s", id,
					   duration, request!=null?request.requestURI:"");
	}

	private void write500(String message) {
		write("HTTP/1.1 500 Internal Server Error", message);
	}

	private void write404(String message) {
		write("HTTP/1.1 404 Not Found", message);
	}

	private void writeFAIL() {
		NoxyOfflineErrorHelper helper = new NoxyOfflineErrorHelper();
		write(helper.getHeader(), helper.getBody());
	}
	
	/**
	 * Sends only a status line and an optional message line, with no headers and no blank
	 * separator line.
	 */
	private void write(String title, String message) {
		App.getLog().d("Socket %s: Write error: %s %s %s", 
			id, title.trim(), message!=null?message.trim():"", request!=null?request.requestURI:"");
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(title).append("\n");
			if (message != null) {
				sb.append(message).append("\n");
			}
			OutputStream os = socket.getOutputStream();
			os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			os.flush();
		} catch (Exception e) {
			App.getLog().w("Socket %s: Failed to write error: %s %s",
						   id, e.getLocalizedMessage(), request!=null?request.requestURI:"");
		}
	}

}
