/*
 * Stand-in for the ad, licence and cover servers under http://service.example/AppServer/:
 * AdServer keeps and prints the logged ad events (m=acc2), has no ads of its own (m=ads, so the
 * bundled ones stay) and serves one layout ad (ol=1); LicenseServer refuses every activation;
 * CoverServer serves <dataDir>/covers/<artist> - <album>.png, else covers/default.png.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdHandler {
    /** The raw queries of the ad events received (m=acc2). */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static int users;

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    public static void register(HttpServer s, File dataDir) {
        File covers = new File(dataDir, "covers");
        s.createContext("/AppServer/AdServer", AdHandler::ads);
        s.createContext("/AppServer/LicenseServer", ex -> {
            System.out.println("licence stand-in: refused " + ex.getRequestURI().getRawQuery());
            reply(ex, out -> out.writeBoolean(false));
        });
        s.createContext("/AppServer/CoverServer", ex -> cover(ex, covers));
    }

    private static void ads(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        if ("acc2".equals(q.get("m"))) {
            String event = ex.getRequestURI().getRawQuery();
            System.out.println("ad stand-in: logged " + event);
            EVENTS.add(event);
            reply(ex, out -> out.writeUTF("ok"));
        } else if ("1".equals(q.get("ol"))) {
            byte[] xml = "<Title>Your ad here - advertise at service.example</Title>".getBytes("UTF-8");
            long now = System.currentTimeMillis();
            reply(ex, out -> {
                out.writeBoolean(true);
                out.writeByte(3);
                out.writeBoolean(true);
                out.writeUTF("http://service.example/");
                out.writeInt(xml.length);
                out.write(xml);
                out.writeInt(Integer.parseInt(q.getOrDefault("w", "0")));
                out.writeInt(Integer.parseInt(q.getOrDefault("h", "0")));
                out.writeLong(now - 3600000L);
                out.writeLong(now + 7 * 86400000L);
                out.writeBoolean(true);
                out.writeUTF("layout-1");
                out.writeBoolean(true);
                out.writeUTF("L1");
            });
        } else {
            String u = q.getOrDefault("u", "");
            String user = u.isEmpty() ? "user" + (++users) : u;
            reply(ex, out -> {
                out.writeUTF(user);
                out.writeInt(0);
            });
        }
    }

    private static void cover(HttpExchange ex, File dir) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String name = q.get("artist") + " - " + q.get("album") + ".png";
        File f = new File(dir, name);
        if (name.contains("/") || name.contains("\\") || !f.isFile()) f = new File(dir, "default.png");
        System.out.println("cover stand-in: " + name + " -> " + f.getName());
        byte[] body = Files.readAllBytes(f.toPath());
        reply(ex, out -> out.write(body));
    }

    private static void reply(HttpExchange ex, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream os = ex.getResponseBody()) {
            bytes.writeTo(os);
        }
        ex.close();
    }
}
