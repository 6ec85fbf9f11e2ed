// Stand-in for the tax office's REST server, which can't be had here: it answers the app's
// GET /obr/rest/contribuable/infos/<version><document> from the small data file stubs/contribuables.tsv.
// Run from the project's root: java stubs/TaxOfficeServer.java <port> [data file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class TaxOfficeServer {
    static final String PATH = "/obr/rest/contribuable/infos/";
    static final Map<String, String> expiryByVersion = new HashMap<>();
    static final Map<String, String> recordByDocument = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/contribuables.tsv"))) {
            String[] f = line.split("\t", 3);
            if (f[0].equals("version")) expiryByVersion.put(f[1], f[2]);
            else if (f[0].equals("document")) recordByDocument.put(f[1], f[2]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(PATH, TaxOfficeServer::answer);
        server.start();
        System.out.println("Tax office stand-in on http://127.0.0.1:" + args[0]);
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        String code = exchange.getRequestURI().getPath().substring(PATH.length());
        String body = null;
        for (Map.Entry<String, String> version : expiryByVersion.entrySet()) {
            String record = code.startsWith(version.getKey())
                    ? recordByDocument.get(code.substring(version.getKey().length())) : null;
            if (record != null) {
                String value = (version.getValue() + record).replace("\\", "\\\\").replace("\"", "\\\"");
                body = "{\"resultat\":\"" + value + "\"}";
            }
        }
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
