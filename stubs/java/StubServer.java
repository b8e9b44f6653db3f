/*
 * Stand-in for the servers the midlet names (service.example: ads, licence, covers, themes;
 * media-sync.example: sync). One JDK HTTP server on 127.0.0.1; the midlet reaches it through
 * -Dhttp.proxyHost/-Dhttp.proxyPort, so its URLs stay as they are.
 * Usage: java -cp target/classes StubServer <port> <data folder>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

public final class StubServer {
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AdHandler.register(s, dataDir);
        ThemeHandler.register(s, dataDir);
        SyncHandler.register(s, dataDir);
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub server on 127.0.0.1:" + s.getAddress().getPort());
    }
}
