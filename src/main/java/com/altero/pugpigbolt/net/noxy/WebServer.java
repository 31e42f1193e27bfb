/*
 * Runs a local HTTP server that relays requests to a remote base URL. startServer sets the running
 * flag, starts run on a new thread, and blocks until run has bound a socket and published
 * localBaseURL through the latch. run tries the requested port first, then any free port, and
 * records the bound port. It passes each accepted connection to a thread pool as a SocketHandler.
 * stopServer only clears the flag, so the accept loop ends after its next accept returns.
 */
package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;
import android.util.Base64;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Low level web server (Noxy)
 */
public class WebServer implements Runnable {

	private final String remoteBaseURL;
	private String localBaseURL;
	/**
	 * Checked before each accept; set by startServer and cleared by stopServer.
	 */
	private AtomicBoolean serverRunning = new AtomicBoolean();
	/**
	 * Counted down once localBaseURL is set; startServer waits on it.
	 */
	private CountDownLatch serverStarted = new CountDownLatch(1);

	/**
	 * Public; run overwrites it with the port actually bound when the requested one could not be
	 * used.
	 */
	public int port;

	public WebServer(int port, String remoteBaseURL) {
		this.port = port;
		this.remoteBaseURL = remoteBaseURL;
	}

	@Override
	public void run() {
		ServerSocket serverSocket = null;
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			App.getLog().w("Web Server couldn't find localhost...");
		}
		if (inetAddress != null) {
			// Try to obtain a server socket at a given port
			try {
				serverSocket = new ServerSocket(port, 50, inetAddress);
			} catch (IOException e) {
				App.getLog().w("Web Server couldn't bind port %d: %s", port, e);
			}
			// Try to obtain a server socket on any free port
			if (serverSocket == null) {
				try {
					// Port 0 asks the system for any free port, and that port is read back so
					// localBaseURL matches it.
					serverSocket = new ServerSocket(0, 50, inetAddress);
					this.port = serverSocket.getLocalPort();
				} catch (IOException e) {
					App.getLog().w("Web Server couldn't bind any free port: %s", e);
				}
			}
			if (serverSocket != null) {
				try {
					LinkedBlockingQueue<Runnable> listWaiting = new LinkedBlockingQueue<Runnable>();
					int processors = Runtime.getRuntime().availableProcessors();
					// Core size is the processor count and the maximum is 16 times that, with idle
					// extra threads kept for one second. Because the queue is unbounded, tasks
					// queue rather than push the pool past its core size.
					ThreadPoolExecutor threadPool =
							new ThreadPoolExecutor(processors, processors * 16, 1,
												   TimeUnit.SECONDS, listWaiting);
					synchronized (this) {
						// The URL uses the host name localhost with the bound port, which is the
						// host isProxyUrl matches.
						this.localBaseURL = String.format(Locale.US, "http://%s:%s",
														  "localhost", this.port);
					}
					App.getLog().v("Listening for %s/* (pool %s)", localBaseURL, processors);
					serverStarted.countDown();
					while (serverRunning.get()) {
						try {
							Socket s = serverSocket.accept();
							threadPool.execute(new SocketHandler(s, this.remoteBaseURL));
						} catch (Exception e) {
							App.getLog().w("Failed to handle socket: %s", e.getLocalizedMessage());
						}
					}
				} catch (Exception e) {
					App.getLog().w("Failed to bind to socket: %s", e.getLocalizedMessage());
				}
			}
		}
	}
	
	public String getLocalBaseURL() {
		return localBaseURL;
	}

	public WebServer startServer() {
		this.serverRunning.set(true);
		new Thread(this).start();
		// Wait until the local server is ready to accept requests
		while(true) {
			App.getLog().v("Waiting for web server startup");
			try {
				serverStarted.await();
			} catch (InterruptedException e) {
				App.getLog().w("Web server startup interrupted: %s", e.getLocalizedMessage());
			}
			synchronized (this) {
				if (this.getLocalBaseURL()!= null) {
					App.getLog().v("Web server started");
					return this;
				}
			}
		}
	}	

	public void stopServer() {
		this.serverRunning.set(false);
	}


	public static boolean isProxyUrl(Uri url) {
		return url != null && "http".equals(url.getScheme()) && "localhost".equals(url.getHost());
	}

    /**
     * Icon bytes that SocketHandler serves for any request URI ending in /favicon.ico.
     */
    final static byte[] FAVICON_ICO = Base64.decode(
			"AAABAAEAEBACAAEAAQCwAAAAFgAAACgAAAAQAAAAIAAAAAEAAQAAAAAAgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA////AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA",
			Base64.NO_WRAP);
}
