package top.evmera.gatemc;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The panel's HTTP API under web.base_url. Every request carries the plugin key, and every call
 * blocks, so callers run it off the main thread.
 */
final class GateApi {
    private final GateConfig config;
    private final HttpClient client;

    GateApi(GateConfig config) {
        this.config = config;
        this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(config.connectTimeout())).build();
    }

    JsonObject get(String path, Map<String, String> query) throws IOException, InterruptedException {
        String encoded = query.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(request(config.url(path) + (encoded.isEmpty() ? "" : "?" + encoded)).GET());
    }

    JsonObject post(String path, JsonObject body) throws IOException, InterruptedException {
        return send(request(config.url(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)));
    }

    /**
     * Saves what the URL (absolute, or a path under base_url) answers into the file.
     */
    void download(String url, Path file) throws IOException, InterruptedException {
        HttpResponse<Path> response = client.send(request(url.contains("://") ? url : config.url(url)).GET().build(),
                HttpResponse.BodyHandlers.ofFile(file));
        if (response.statusCode() / 100 != 2) throw new IOException("HTTP " + response.statusCode());
    }

    private HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(config.requestTimeout()))
                .header("X-Plugin-Key", config.key());
    }

    /**
     * A non-2xx answer throws with the status and the panel's "message", which the bind command
     * shows through bind_failed. A body that is not a JSON object reads as an empty object.
     */
    private JsonObject send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JsonObject json;
        try {
            json = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException notAnObject) {
            json = new JsonObject();
        }
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + (json.has("message") ? " " + json.get("message").getAsString() : ""));
        }
        return json;
    }
}
