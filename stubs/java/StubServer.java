/*
 * Stand-in for the servers the midlet names (service.example: ads, licence, covers, themes;
 * media-sync.example: sync). One JDK HTTP server on 127.0.0.1; the midlet reaches it through
 * -Dhttp.proxyHost/-Dhttp.proxyPort, so its URLs stay as they are.
 * Usage: java -cp target/classes StubServer <port> <data folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class StubServer {
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AdHandler.register(s, dataDir);
        ThemeHandler.register(s, dataDir);
        SyncHandler.register(s, dataDir);
        s.start();
        return s;
    }

    /** The request's query parameters, decoded. */
    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub server on 127.0.0.1:" + s.getAddress().getPort());
    }
}
