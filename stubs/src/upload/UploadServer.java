package upload;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the upload server, on this machine only: each POST to /upload is stored in a
 * folder under its X-File-Name and answered 201.
 * Run: java -cp target/classes upload.UploadServer [port, default 8089] [folder, default uploads]
 */
public final class UploadServer {
    private UploadServer() {
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", exchange -> {
            String name = new File(String.valueOf(exchange.getRequestHeaders().getFirst("X-File-Name"))).getName();
            int status = 405;
            if (exchange.getRequestMethod().equals("POST")) {
                try (InputStream body = exchange.getRequestBody()) {
                    Files.copy(body, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                status = 201;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        start(port, folder);
        System.out.println("Storing uploads to http://localhost:" + port + "/upload in " + folder.getAbsolutePath());
    }
}
