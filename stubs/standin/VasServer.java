package standin;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the subscription (vas3g) API.
 */
public class VasServer {

    public static void register(HttpServer server) {
    }
}
