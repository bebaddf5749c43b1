package standin;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's catalog and account API.
 */
public class CatalogServer {

    public static void register(HttpServer server) {
    }
}
