/*
 * Serves the files under one folder over HTTP on the loopback address until close stops it. Each
 * request path is resolved against the folder and answered with 200 and the file's bytes, or with
 * 404 and a short text.
 */
package wallpaperhost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Replacement for the wallpaper host (http://img.host.example/...), which cannot be reached here.
 * It serves the files of one folder by request path over plain HTTP on 127.0.0.1: 200 with the
 * file, 404 for a missing one. The app reaches it when the JVM's http.proxyHost / http.proxyPort
 * point at it: a proxy is sent the absolute URL, and only its path is used.
 */
public class WallpaperHost implements AutoCloseable {

    private final HttpServer server;

    /** port 0 takes a free port. */
    public WallpaperHost(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading slash makes the path resolve inside root: "/a/b.jpg" becomes
            // root/a/b.jpg.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // After normalizing, a path that climbs out with ".." no longer starts with root, so
            // it gets 404, as folders do.
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file)
                    : ("Not found: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        // When 0 was passed, this is the port actually bound.
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
