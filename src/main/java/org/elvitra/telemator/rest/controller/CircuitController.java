package org.elvitra.telemator.rest.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.elvitra.telemator.core.services.TelematorResult;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Controller for Circuit resources.
 */
@RestController
@RequestMapping("/telemator/circuits")
public class CircuitController extends AbstractRestController {

    /**
     * GET request for Circuit.
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.GET, value = "/**")
    public ResponseEntity<Object> viewCircuit(final HttpServletRequest request) {
        // The prefix marks the next segment as the id for optional Base64 URL decoding.
        final TelematorResult result = execute(request, "/telemator/circuits");
        return new ResponseEntity<>(result.getJson(), result.getStatus());
    }

    /**
     * POST request for Circuit.
     * @param circuit the circuit payload
     * @param builder the URI builder
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.POST, value = "/**")
    public ResponseEntity<Object> createCircuit(@RequestBody final Map<String, Object> circuit,
            final UriComponentsBuilder builder, final HttpServletRequest request) {
        final TelematorResult result = execute(request, "/telemator/circuits", circuit);
        final HttpHeaders headers = new HttpHeaders();
        // Only a 201 result leads to a Location header, whose id is taken from the result message.
        if (result.getStatus() == HttpStatus.CREATED) {
            // buildUri may return null, in which case the header carries no location.
            headers.setLocation(buildUri(builder, request, result, "/telemator/circuits/{id}"));
        }
        // The status and body of the Telemator result, including error maps, are passed through
        // unchanged.
        return new ResponseEntity<>(result.getJson(), headers, result.getStatus());
    }

    /**
     * PUT request for Circuit.
     * @param circuit the circuit payload
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/**")
    public ResponseEntity<Object> updateCircuit(@RequestBody final Map<String, Object> circuit,
            final HttpServletRequest request) {
        // The payload map also receives the forwarded "http-headers" entry.
        final TelematorResult result = execute(request, "/telemator/circuits", circuit);
        return new ResponseEntity<>(result.getJson(), result.getStatus());
    }

    /**
     * DELETE request for Circuit.
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/**")
    public ResponseEntity<Object> deleteCircuit(final HttpServletRequest request) {
        final TelematorResult result = execute(request, "/telemator/circuits");
        return new ResponseEntity<>(result.getJson(), result.getStatus());
    }

}
