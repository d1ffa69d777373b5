package org.elvitra.telemator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

/**
 * Starts the application on a random port and calls it over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "cors.allowedOrigins=http://a.example")
abstract class HttpTestBase {

    private final HttpClient client = HttpClient.newHttpClient();

    @LocalServerPort
    private int port;

    /**
     * Sends a request; headers are given as name, value pairs, and a body is sent as JSON.
     */
    protected HttpResponse<String> call(final String method, final String path, final String body,
            final String... headers) throws IOException, InterruptedException {
        // A null body sends no body at all and, below, no Content-Type header.
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            builder.header("Content-Type", "application/json");
        }
        // Headers must come in name, value pairs; with an odd count the last name has no value and
        // headers[i + 1] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected String location(final HttpResponse<?> response) {
        // Gives null when the response has no Location header.
        return response.headers().firstValue("Location").orElse(null);
    }
}
