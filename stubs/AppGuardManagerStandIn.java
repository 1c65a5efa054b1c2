/*
 * Stand-in for the vendor's AppGuard manager server, which can't be had here.
 * The manager server checks the certKey and licenseKey of every request; this stand-in is one
 * for that licence server, so it always refuses: it reads each request, whatever its path,
 * and answers 401. It has no key that passes and no canned success.
 *
 * Start: java stubs/AppGuardManagerStandIn.java PORT   (listens on loopback only)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class AppGuardManagerStandIn {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            long read = 0;
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    read += n;
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + read + " bytes): 401 licence refused");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        System.out.println("AppGuard manager stand-in on localhost:" + port + ", refusing every licence");
    }
}
