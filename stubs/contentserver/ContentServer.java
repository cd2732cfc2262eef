// Stand-in for the app's content server (mask listings, animation zips, theme store catalogue).
// JDK only. Every answer is built from the files of a content folder:
//   category/<Category>/<name>.png|.zip         item source (mask texture, or animation zip)
//   category/<Category>/coordinates/<name>.txt  mask mesh (its "filter NAME" line gives "filter")
//   category/<Category>/coordinates/<name>.png  thumbnail (the app derives it from the .txt URL)
//   store/<package_name>.png                    theme banner (width and height from the PNG)
//   store/<package_name>.txt                    theme display name
//   privacy.html                                the privacy policy page
// GET /category?category_type=<Category>, GET /store?category_type=121212, GET /files/<path>,
// GET /privacy.html.
// Start: java stubs/contentserver/ContentServer.java [folder, default stubs/content] [port, default
// the system property contentserver.port or 8089]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ContentServer {

    private final File root;
    private final HttpServer server;

    /** Serves root on 127.0.0.1:port; port 0 takes a free one (see getPort). */
    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("contentserver.port", 8089);
        ContentServer s = new ContentServer(root, port);
        System.out.println("Serving " + s.root + " on http://127.0.0.1:" + s.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            // URLs in the answers point back at the host the client asked for.
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
            if (path.equals("/category"))
                sendJson(ex, category(base, new File(root, "category/" + query(ex, "category_type"))));
            else if (path.equals("/store"))
                sendJson(ex, store(base, new File(root, "store")));
            else if (path.equals("/privacy.html"))
                sendFile(ex, new File(root, "privacy.html"));
            else if (path.startsWith("/files/"))
                sendFile(ex, new File(root, path.substring("/files/".length())));
            else
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String category(String base, File dir) throws IOException {
        StringBuilder sb = new StringBuilder();
        String rel = rel(dir);
        if (rel == null)
            return "{\"category\":[]}";
        int id = 0;
        for (String f : list(dir)) {
            int dot = f.lastIndexOf('.');
            if (dot < 0 || !(f.endsWith(".png") || f.endsWith(".zip")))
                continue;
            String name = f.substring(0, dot);
            String coords = base + rel + "coordinates/" + name;
            sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":\"").append(++id)
                    .append("\",\"name\":").append(quote(name))
                    .append(",\"source\":").append(quote(base + rel + f))
                    .append(",\"thumb\":").append(quote(coords + ".png"))
                    .append(",\"coordinates\":").append(quote(coords + ".txt"))
                    .append(",\"filter\":").append(quote(filter(new File(dir, "coordinates/" + name + ".txt"))))
                    .append('}');
        }
        return "{\"category\":[" + sb + "]}";
    }

    private String store(String base, File dir) throws IOException {
        StringBuilder sb = new StringBuilder();
        int id = 0;
        for (String f : list(dir)) {
            if (!f.endsWith(".png"))
                continue;
            String pkg = f.substring(0, f.length() - 4);
            File nameFile = new File(dir, pkg + ".txt");
            String name = nameFile.isFile() ? new String(Files.readAllBytes(nameFile.toPath()), StandardCharsets.UTF_8).trim() : pkg;
            int[] size = pngSize(new File(dir, f));
            sb.append(sb.length() == 0 ? "" : ",").append("{\"id\":").append(++id)
                    .append(",\"name\":").append(quote(name))
                    .append(",\"source\":").append(quote(base + rel(dir) + f))
                    .append(",\"width\":").append(size[0])
                    .append(",\"height\":").append(size[1])
                    .append(",\"package_name\":").append(quote(pkg))
                    .append('}');
        }
        return "{\"category\":[" + sb + "]}";
    }

    /** The mesh's "filter NAME" line, or "" when it has none (or the item has no mesh). */
    private static String filter(File mesh) throws IOException {
        if (mesh.isFile())
            for (String line : Files.readAllLines(mesh.toPath(), StandardCharsets.UTF_8))
                if (line.trim().startsWith("filter "))
                    return line.trim().substring("filter ".length()).trim();
        return "";
    }

    private static int[] pngSize(File png) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(png))) {
            in.skipBytes(16); // signature, IHDR length and type
            return new int[]{in.readInt(), in.readInt()};
        }
    }

    private static String[] list(File dir) {
        String[] names = dir.list();
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    /** Path of dir under root with a trailing '/', or null when it lies outside root. */
    private String rel(File f) throws IOException {
        String p = f.getCanonicalPath();
        if (!p.startsWith(root.getPath() + File.separator))
            return null;
        return p.substring(root.getPath().length() + 1).replace(File.separatorChar, '/') + "/";
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String pair : q.split("&"))
                if (pair.startsWith(key + "="))
                    return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (rel(f) == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = f.getName().endsWith(".png") ? "image/png" : f.getName().endsWith(".zip") ? "application/zip"
                : f.getName().endsWith(".html") ? "text/html" : "text/plain";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);   // sets Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
