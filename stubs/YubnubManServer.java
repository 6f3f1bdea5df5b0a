/*
 * Stand-in for yubnub.org's man pages, which no machine here reaches. A small HTTP server that the
 * app reaches as its HTTP proxy (the JVM's http.proxyHost and http.proxyPort), so the app keeps its
 * URL. For GET /kernel/man?args=COMMAND it answers a page with the command's URL in
 * <span class="muted"> and its man text in <pre>, HTML-escaped, both looked up in
 * stubs/man-pages.properties; an unknown command gets a page with neither.
 * Run from the project's root: java stubs/YubnubManServer.java PORT (0 picks a free one).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class YubnubManServer {

    public static void main(String[] args) throws IOException {
        Properties pages = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("stubs", "man-pages.properties"))) {
            pages.load(in);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/kernel/man", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String command = query != null && query.startsWith("args=") ? query.substring(5).trim() : "";
            String url = pages.getProperty(command + ".url");
            String page = url == null ? "<p>No such command: " + escape(command) + "</p>"
                    : "<h1>" + escape(command) + "</h1><span class=\"muted\">" + escape(url) + "</span>\n<pre>"
                            + escape(pages.getProperty(command + ".man", "")) + "</pre>";
            byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
