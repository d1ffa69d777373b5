/*
 * Runs the full server on a random port and checks, over real HTTP, behaviour that spans the whole
 * application. It covers a preloaded circuit, case-insensitive paths, the CORS origin list from
 * the shared test properties, forwarded host and scheme in Location headers, and ids encoded as
 * chosen by the TeleRestIDEncoding header.
 */
package org.elvitra.telemator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ApplicationTest extends HttpTestBase {

    @Test
    void servesCircuit() throws Exception {
        // Circuit 10000 is expected to exist before any call creates it.
        final HttpResponse<String> response = call("GET", "/telemator/circuits/10000", null);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"Circuit.Type\":\"FEIL\""));
    }

    @Test
    void mixedCasePathReachesController() throws Exception {
        // Only the case of the path differs from servesCircuit, yet the same circuit is found.
        assertEquals(200, call("GET", "/Telemator/Circuits/10000", null).statusCode());
    }

    @Test
    void corsAllowsListedOriginOnly() throws Exception {
        final HttpResponse<String> allowed = call("OPTIONS", "/telemator/circuits/10000", null,
                "Origin", "http://a.example", "Access-Control-Request-Method", "GET");
        assertEquals(200, allowed.statusCode());
        assertEquals("http://a.example", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

        // b.example is not in cors.allowedOrigins, so the preflight is refused with 403.
        final HttpResponse<String> refused = call("OPTIONS", "/telemator/circuits/10000", null,
                "Origin", "http://b.example", "Access-Control-Request-Method", "GET");
        assertEquals(403, refused.statusCode());
    }

    @Test
    void forwardedHeadersShowInLocation() throws Exception {
        final HttpResponse<String> response = call("POST", "/telemator/circuits", "{\"Circuit.Circuit\":\"C 3\"}",
                "X-Forwarded-Host", "ex.org", "X-Forwarded-Proto", "https");
        assertEquals(201, response.statusCode());
        // The id "C 3" comes back with its space encoded as "+", and the GET below shows that
        // "C+3" in the path is read back as the same id.
        assertEquals("https://ex.org/telemator/circuits/C+3", location(response));
        assertEquals(200, call("GET", "/telemator/circuits/C+3", null).statusCode());
    }

    @Test
    void base64urlIdsAreDecodedAndEncoded() throws Exception {
        final HttpResponse<String> created = call("POST", "/telemator/circuits", "{\"Circuit.Circuit\":\"C/4\"}",
                "TeleRestIDEncoding", "base64url");
        assertEquals(201, created.statusCode());
        // The Location carries the encoded id, not the raw C/4, and the GET below sends that
        // encoded form back with the same header to find the circuit.
        assertTrue(location(created).endsWith("/telemator/circuits/Qy80"));

        final HttpResponse<String> found = call("GET", "/telemator/circuits/Qy80", null, "TeleRestIDEncoding", "base64url");
        assertEquals(200, found.statusCode());
        assertTrue(found.body().contains("\"Circuit.Circuit\":\"C/4\""));
    }
}
