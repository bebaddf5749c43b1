package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in servers for this machine: the catalog and account API (CatalogServer) and the
 * subscription (vas3g) API (VasServer), both on one local port. Point the app at them with the
 * renvavik.server setting.
 */
public class StubServers {

    private static String address;

    /**
     * Starts both stand-ins once per process on the given port (0: any free port) and returns
     * their scheme://host:port.
     */
    public static synchronized String start(int port) throws IOException {
        if (address == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            CatalogServer.register(server);
            VasServer.register(server);
            server.start();
            address = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return address;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("stand-in servers at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8765));
    }
}
