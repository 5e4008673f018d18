// Stand-in for the game's server and the country look-up behind url_server and url_region, which are not rebuilt.
// One HTTP server on loopback, port 18765: /server answers the line it was started with, /region the country.
// Run: java stubs/server/StandInServer.java "1;0;DE,FR;http://127.0.0.1:18765/web?ref=" DE
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StandInServer {

    public static final int PORT = 18765;

    public static HttpServer start(String line, String country) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/server", exchange -> answer(exchange, line));
        server.createContext("/region", exchange -> answer(exchange, "{\"country_code\":\"" + country + "\"}"));
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args[0], args[1]);
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT);
    }
}
