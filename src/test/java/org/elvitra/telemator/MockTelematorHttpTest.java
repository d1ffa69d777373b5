/*
 * Exercises each endpoint family of the mocked Telemator API through real HTTP calls. It covers
 * create, read, update and delete of the resource families, the status each failure maps to, the
 * customer-circuit connection, the debug and import echoes, the fn and fx function calls, and
 * printing circuits selected by a JSON filter. Requests go through the shared call helper, and
 * print builds the filtered query used by the print tests.
 */
package org.elvitra.telemator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MockTelematorHttpTest extends HttpTestBase {

    /**
     * Matches the preloaded circuit 10000, whose type is FEIL.
     */
    private static final String FILTER = "{\"Circuit.Type\":\"FEIL\"}";

    @ParameterizedTest
    @CsvSource({"cables,Cable", "customers,Customer", "equipment,Equipment", "points,Point", "traces,Trace",
            "circuits,Circuit"})
    void resourceRoundTrip(final String family, final String type) throws Exception {
        // Each family keys its id as "<Type>.<Type>", so for family cables the create body is
        // {"Cable.Cable":"R1","Cable.Type":"fiber"} and the Location must end in
        // /telemator/cables/R1.
        final String path = "/telemator/" + family + "/R1";
        final HttpResponse<String> created = call("POST", "/telemator/" + family,
                "{\"" + type + "." + type + "\":\"R1\",\"" + type + ".Type\":\"fiber\"}");
        assertEquals(201, created.statusCode());
        assertTrue(location(created).endsWith(path));
        assertTrue(call("GET", path, null).body().contains("\"fiber\""));

        assertEquals(200, call("PUT", path, "{\"" + type + "." + type + "\":\"R1\",\"" + type + ".Type\":\"copper\"}").statusCode());
        assertTrue(call("GET", path, null).body().contains("\"copper\""));

        // DELETE replies with the record as it was last stored, here with type copper.
        final HttpResponse<String> deleted = call("DELETE", path, null);
        assertEquals(200, deleted.statusCode());
        assertTrue(deleted.body().contains("\"copper\""));
        // A missing record is reported as 406, not 404.
        assertEquals(406, call("GET", path, null).statusCode());
    }

    @Test
    void resourceErrors() throws Exception {
        final String body = "{\"Cable.Cable\":\"DUP\"}";
        assertEquals(201, call("POST", "/telemator/cables", body).statusCode());
        // Creating the same id a second time gives 409.
        assertEquals(409, call("POST", "/telemator/cables", body).statusCode());

        assertEquals(406, call("GET", "/telemator/cables/NONE", null).statusCode());
        assertEquals(406, call("PUT", "/telemator/cables/NONE", body).statusCode());
        assertEquals(406, call("DELETE", "/telemator/cables/NONE", null).statusCode());

        // A GET on the collection path with no id is answered with 500.
        assertEquals(500, call("GET", "/telemator/cables", null).statusCode());
    }

    @Test
    void customerCircuitConnection() throws Exception {
        final String body = "{\"Customer.Customer\":\"X\",\"Circuit.Circuit\":\"10000\"}";
        final HttpResponse<String> created = call("POST", "/telemator/customercircuitconnection", body);
        assertEquals(201, created.statusCode());
        assertTrue(created.body().contains("\"Customer.Customer\":\"X\""));
        // The DELETE carries the same customer and circuit pair in its body, as the path holds no
        // id.
        assertEquals(200, call("DELETE", "/telemator/customercircuitconnection", body).statusCode());
    }

    @Test
    void debugAndImportEchoTheCall() throws Exception {
        final HttpResponse<String> debug = call("POST", "/telemator/debug/trace", "{\"level\":2}");
        assertEquals(201, debug.statusCode());
        // The Location repeats the request path itself.
        assertTrue(location(debug).endsWith("/telemator/debug/trace"));
        // The debug reply includes an http-headers entry.
        assertTrue(call("GET", "/telemator/debug", null).body().contains("http-headers"));

        final HttpResponse<String> imported = call("POST", "/telemator/importtablesfromfile", "{\"File\":\"t.csv\"}");
        assertEquals(201, imported.statusCode());
        assertTrue(imported.body().contains("\"File\":\"t.csv\""));
    }

    @Test
    void fnEchoesWithLocation() throws Exception {
        final HttpResponse<String> response = call("POST", "/telemator/fn/echo", "{\"a\":1}");
        assertEquals(201, response.statusCode());
        assertTrue(response.body().contains("\"a\":1"));
        // The function name is appended once more to the request path, giving
        // /telemator/fn/echo/echo.
        assertTrue(location(response).endsWith("/telemator/fn/echo/echo"));
    }

    @Test
    void fxRepliesWithChosenBodyFormatAndHeaders() throws Exception {
        // The posted object shapes the reply: Body is sent as the raw body, Format picks the
        // content type (html gives text/html) and Headers maps each header name to its list of
        // values.
        final HttpResponse<String> response = call("POST", "/telemator/fx/echo",
                "{\"Body\":\"<b>hi</b>\",\"Format\":\"html\",\"Headers\":{\"X-A\":[\"1\"]}}");
        assertEquals(201, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertEquals("1", response.headers().firstValue("X-A").orElse(null));
        assertEquals("<b>hi</b>", response.body());
        assertTrue(location(response).endsWith("/telemator/fx/echo/echo"));
    }

    @Test
    void fxBase64ReplyKeepsStatusAndHeaders() throws Exception {
        final HttpResponse<String> response = call("POST", "/telemator/fx/echo",
                "{\"Body\":\"aGVsbG8=\",\"Format\":\"base64\",\"Headers\":{\"X-A\":[\"1\"]}}");
        assertEquals(201, response.statusCode());
        assertEquals("application/octet-stream", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals("1", response.headers().firstValue("X-A").orElse(null));
        assertTrue(location(response).endsWith("/telemator/fx/echo/echo"));
        assertEquals("hello", response.body());
    }

    @Test
    void printAsText() throws Exception {
        final HttpResponse<String> response = print(FILTER, "text/plain");
        assertEquals(200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(response.body().contains("Circuit 10000"));

        // A filter that matches nothing leaves circuit 10000 out of the listing.
        assertFalse(print("{\"Circuit.Type\":\"NONE\"}", "text/plain").body().contains("Circuit 10000"));
        // The same filter reaches the print endpoint through a mixed-case path.
        assertTrue(call("GET", "/Telemator/Print/circuits?filter=" + URLEncoder.encode(FILTER, StandardCharsets.UTF_8),
                null, "Accept", "text/plain").body().contains("Circuit 10000"));
    }

    @Test
    void printAsPdf() throws Exception {
        final HttpResponse<String> response = print(FILTER, "application/pdf");
        assertEquals(200, response.statusCode());
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(null));
        // The PDF reply here carries the same content as the text/plain reply.
        assertEquals(print(FILTER, "text/plain").body(), response.body());
    }

    @Test
    void printErrors() throws Exception {
        // Asking for JSON gives 406, and a filter that is not JSON gives 500.
        assertEquals(406, print(FILTER, "application/json").statusCode());
        assertEquals(500, print("notjson", "text/plain").statusCode());
    }

    private HttpResponse<String> print(final String filter, final String accept) throws Exception {
        // The filter JSON is URL-encoded into the query string, and the Accept header picks the
        // output format.
        return call("GET", "/telemator/print/circuits?filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8),
                null, "Accept", accept);
    }
}
