/*
 * Stand-in for the theme server http://service.example/AppServer/ThemeRestAPI: serves the themes
 * found in <dataDir>/themes (<Name>.res in the ThemeData format, preview <Name>.jpg beside it).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

public class ThemeHandler {

    public static void register(HttpServer s, File dataDir) {
        File dir = new File(dataDir, "themes");
        s.createContext("/AppServer/ThemeRestAPI", ex -> handle(ex, dir));
    }

    private static void handle(HttpExchange ex, File dir) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String method = q.getOrDefault("method", "");
        byte[] body = null;
        if (method.equals("themes")) {
            String[] names = dir.list((d, n) -> n.endsWith(".res"));
            names = names == null ? new String[0] : names;
            Arrays.sort(names);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(names.length);
            for (String n : names) out.writeUTF(n.substring(0, n.length() - 4));
            body = bytes.toByteArray();
        } else if (method.equals("preview") || method.equals("theme")) {
            File f = new File(dir, q.get("theme") + (method.equals("theme") ? ".res" : ".jpg"));
            if (f.isFile()) body = Files.readAllBytes(f.toPath());
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }
}
