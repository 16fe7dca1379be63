// Stand-in for the stats server that receives the library's events: run as
// `java stubs/StatsServer.java [port]` (default 8080). It listens on 127.0.0.1, answers every
// request with 200 and an empty body, and prints one line per event: the path, then each query
// parameter decoded as name=value.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StatsServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            StringBuilder line = new StringBuilder(exchange.getRequestURI().getRawPath());
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    line.append(' ').append(URLDecoder.decode(kv[0], StandardCharsets.UTF_8)).append('=')
                            .append(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            System.out.println(line);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Stats server listening on http://127.0.0.1:" + port + "/");
    }
}
