package com.altero.pugpigbolt;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in content server (stubs/server/ContentServer.java) for the tests, once per
 * JVM, and stops it with the JVM. The build has made its certificate, which the tests trust
 * through the surefire argLine's javax.net.ssl.trustStore.
 */
public final class StandInServer {

    public static final int PORT = 18443;
    private static Process process;

    private StandInServer() {
    }

    public static synchronized void start() {
        // After stop() the process is null, so a later start() launches the server again.
        if (process != null && process.isAlive()) {
            return;
        }
        try {
            // The server runs on the same JVM as the tests, launched straight from its source
            // file.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/server/ContentServer.java", String.valueOf(PORT))
                    .redirectErrorStream(true).redirectOutput(new File("target/stub-server/server.log")).start();
            // stop() nulls the process, so the hook does nothing after an explicit stop.
            Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
            // Up to 300 tries 100 ms apart, about 30 seconds. An accepted connection means the
            // port is listening.
            for (int i = 0; i < 300; i++) {
                try (Socket ignored = new Socket("localhost", PORT)) {
                    return;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("stand-in server did not start");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ignored) {
                // the JVM is ending
            }
            process = null;
        }
    }
}
