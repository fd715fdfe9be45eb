/*
 * Stand-in for the launcher's wallpaper image server (GalleryActivity.GALLERY_LIST_URL, which
 * cannot be reached here). Serves the files of one folder on 127.0.0.1: the gallery list
 * (gallery.xml) and the thumbnail, preview and full-size PNGs it names. In every .xml file it
 * serves, ${base} is replaced by this server's own address, http://127.0.0.1:<port>.
 * Missing files, and anything outside the folder, get 404.
 *
 * Run: java stubs/GalleryServer.java stubs/gallery 8080   (port 0 = any free port)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GalleryServer {

    private final File dir;
    private final HttpServer server;

    public GalleryServer(File dir, int port) throws IOException {
        this.dir = dir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of the gallery list. */
    public String url() {
        return base() + "/gallery.xml";
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(dir, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".xml")) {
            body = new String(body, StandardCharsets.UTF_8).replace("${base}", base())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        GalleryServer server = new GalleryServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println(server.url());
    }
}
