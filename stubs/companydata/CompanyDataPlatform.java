/* Stand-in for the company-data platform: an HTTP server on localhost answering each API number from a JSON data file, by the request's params. */
package companydata;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Data file: {"API_NUMBER": [{"params": {...}, "result": ...}, ...]}. A POST to /API_NUMBER with
 * a JSON params body gets the result of the first case whose params all equal the request's (as
 * text); no match gives an empty answer. Port: the setting pbd.platform.port, else a free one.
 */
public final class CompanyDataPlatform {

    @SuppressWarnings("unchecked")
    public static HttpServer start(Path dataFile) throws IOException {
        Map<String, Object> data = JSON.parseObject(Files.readString(dataFile));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("pbd.platform.port", 0)), 0);
        server.createContext("/", exchange -> {
            Map<String, Object> params = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object cases = data.get(exchange.getRequestURI().getPath().substring(1));
            String answer = "";
            for (Object c : cases instanceof List ? (List<Object>) cases : List.of()) {
                Map<String, Object> want = (Map<String, Object>) ((Map<String, Object>) c).getOrDefault("params", Map.of());
                if (want.entrySet().stream().allMatch(e -> params != null && Objects.equals(String.valueOf(e.getValue()), String.valueOf(params.get(e.getKey()))))) {
                    answer = JSON.toJSONString(((Map<String, Object>) c).get("result"));
                    break;
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
