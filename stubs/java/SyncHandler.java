/*
 * Stand-in for the sync server http://media-sync.example/SyncServer/CincopaServlet: serves
 * <dataDir>/sync. accounts.txt lines "login:password:provider,..."; each provider is a folder
 * there whose sub-folders are the remote folders (reference = path relative to <dataDir>/sync).
 * m=p providers, m=t folder tree, m=f files of a folder, m=c a file's bytes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

public class SyncHandler {

    public static void register(HttpServer s, File dataDir) {
        File dir = new File(dataDir, "sync");
        s.createContext("/SyncServer/CincopaServlet", ex -> handle(ex, dir));
    }

    /** One record of a reply: its count of pairs, then each key and value. */
    static void record(DataOutputStream out, String... keysAndValues) throws IOException {
        out.writeShort(keysAndValues.length / 2);
        for (String kv : keysAndValues) {
            out.writeUTF(kv);
        }
    }

    private static void handle(HttpExchange ex, File dir) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String m = q.getOrDefault("m", "");
        String[] providers = providers(dir, q.get("u"), q.get("p"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] body = null;
        if (m.equals("p")) {
            out.writeShort(providers.length);
            for (String p : providers) {
                record(out, "id", p, "name", p);
            }
            body = bytes.toByteArray();
        } else if (m.equals("t") && Arrays.asList(providers).contains(q.get("id"))) {
            writeNode(out, dir, q.get("id"));
            body = bytes.toByteArray();
        } else if (m.equals("f") && Arrays.asList(providers).contains(q.getOrDefault("de", "").split("/")[0])) {
            File folder = inside(dir, q.get("de"));
            if (folder != null && folder.isDirectory()) {
                String[] names = list(folder, false);
                out.writeShort(names.length);
                for (String n : names) {
                    record(out, "filename", n, "content", "http://media-sync.example/SyncServer/CincopaServlet?m=c&de="
                            + URLEncoder.encode(q.get("de"), "UTF-8") + "&f=" + URLEncoder.encode(n, "UTF-8"));
                }
                body = bytes.toByteArray();
            }
        } else if (m.equals("c")) {
            File f = inside(dir, q.get("de") + "/" + q.get("f"));
            if (f != null && f.isFile()) body = Files.readAllBytes(f.toPath());
        }
        if (body == null) {
            ex.sendResponseHeaders(403, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** The providers of the account, none when login or password is wrong. */
    private static String[] providers(File dir, String login, String password) throws IOException {
        File accounts = new File(dir, "accounts.txt");
        if (login != null && accounts.isFile()) {
            for (String line : Files.readAllLines(accounts.toPath())) {
                String[] f = line.split(":", 3);
                if (f.length == 3 && f[0].equals(login) && f[1].equals(password)) return f[2].trim().split(",");
            }
        }
        return new String[0];
    }

    /** Node: name, reference, children (the sub-folders), as readTree reads it. */
    private static void writeNode(DataOutputStream out, File dir, String ref) throws IOException {
        String[] subs = list(new File(dir, ref), true);
        out.writeShort(3);
        out.writeUTF("name");
        out.writeByte(1);
        out.writeUTF(new File(ref).getName());
        out.writeUTF("reference");
        out.writeByte(1);
        out.writeUTF(ref);
        out.writeUTF("children");
        out.writeByte(3);
        out.writeShort(subs.length);
        for (String s : subs) writeNode(out, dir, ref + "/" + s);
    }

    private static String[] list(File folder, boolean dirs) {
        String[] names = folder.list((d, n) -> new File(d, n).isDirectory() == dirs);
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }

    /** The file at the relative path, null when it leads outside dir. */
    private static File inside(File dir, String ref) throws IOException {
        if (ref == null) return null;
        File f = new File(dir, ref).getCanonicalFile();
        return f.toPath().startsWith(dir.getCanonicalFile().toPath()) ? f : null;
    }
}
