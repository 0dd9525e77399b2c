/*
 * Launches a separate Java process from a source file, found by walking up from the working
 * directory, on a loopback port the OS picked as free. It then waits until that port accepts
 * connections before routing the JVM's HTTP and HTTPS traffic through it as a proxy and setting
 * the trust store. The port is kept in a static field, so later calls in the same JVM return it
 * without starting another process. The method is synchronized, so two first calls cannot both
 * launch a server.
 */
package hk.com.calnoto.ebmobile;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the stand-in learning server (stubs/server/LearningServer.java) once per JVM on a free
 * loopback port and points the JVM's HTTP proxy at it, so the app's requests to its servers reach it.
 */
final class TestServer {
    /**
     * Stays 0 until a start succeeds and so doubles as the started flag, since a bound port is
     * never 0.
     */
    private static int sPort;

    private TestServer() {
    }

    /** Starts the server if this JVM has not yet, and returns its port. */
    static synchronized int start() {
        if (sPort != 0) {
            return sPort;
        }
        try {
            File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
            // Climbs from the working directory through its parents, so tests run from a subfolder
            // still find the root; at the file-system root getParentFile gives null and the loop
            // ends.
            while (root != null && !new File(root, "stubs/server/LearningServer.java").isFile()) {
                root = root.getParentFile();
            }
            if (root == null) {
                throw new IllegalStateException("stubs/server/LearningServer.java not found");
            }
            int port;
            // Binding port 0 makes the OS choose a free port; the probe socket is closed before
            // the server starts so that the server process can bind the same port.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
            // Uses the java launcher of the running JVM, whose single-file source mode runs the
            // .java file directly with the port as its argument.
            String java = new File(System.getProperty("java.home"), "bin/java").getPath();
            final Process server = new ProcessBuilder(java, "stubs/server/LearningServer.java", String.valueOf(port))
                    .directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            // The shutdown hook ends the server process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));

            // Tries every 100 ms for up to 30 seconds, with a 500 ms connect timeout per try, and
            // gives up early if the process has already exited.
            long deadline = System.currentTimeMillis() + 30_000;
            while (true) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                    break;
                } catch (IOException notYet) {
                    if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                        server.destroy();
                        throw new IllegalStateException("learning server did not start on port " + port);
                    }
                    Thread.sleep(100);
                }
            }
            // The proxy properties are set only after the port answers, so no request is routed to
            // it before it is listening.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(port));
            // Certificate checks for HTTPS use the trust store kept beside the server script under
            // the root.
            System.setProperty("javax.net.ssl.trustStore", new File(root, "stubs/server/data/trust.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "learning");
            // The port is recorded last, so a failed start leaves sPort at 0 and the next call
            // tries again.
            sPort = port;
            return port;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the learning server", e);
        }
    }
}
