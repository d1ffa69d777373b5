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
 * Controller for Cable resources.
 */
@RestController
@RequestMapping("/telemator/cables")
public class CableController extends AbstractRestController {

    /**
     * Dispatcher for Cable GET requests.
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.GET, value = "/**")
    public ResponseEntity<Object> cableDispatcher(final HttpServletRequest request) {
        // The prefix marks the segment after it as the id, which is decoded when the base64url
        // header is present.
        final TelematorResult result = execute(request, "/telemator/cables");
        return new ResponseEntity<>(result.getJson(), result.getStatus());
    }

    /**
     * Handles Cable POST requests.
     * @param cable the cable payload
     * @param builder the URI builder
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.POST, value = "/**")
    public ResponseEntity<Object> createCable(@RequestBody final Map<String, Object> cable,
            final UriComponentsBuilder builder, final HttpServletRequest request) {
        final TelematorResult result = execute(request, "/telemator/cables", cable);
        final HttpHeaders headers = new HttpHeaders();
        // A Location header is set only on 201, using the result message as the new id.
        if (result.getStatus() == HttpStatus.CREATED) {
            // If the URI cannot be built, buildUri returns null and the header is left without a
            // location.
            headers.setLocation(buildUri(builder, request, result, "/telemator/cables/{id}"));
        }

        // Body and status come straight from the Telemator result, including error maps on
        // failure.
        return new ResponseEntity<>(result.getJson(), headers, result.getStatus());
    }

    /**
     * Handles Cable PUT requests.
     * @param cable the cable payload
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/**")
    public ResponseEntity<Object> updateCable(@RequestBody final Map<String, Object> cable,
            final HttpServletRequest request) {
        // The body is forwarded with an "http-headers" entry added to it.
        final TelematorResult result = execute(request, "/telemator/cables", cable);
        return new ResponseEntity<>(result.getJson(), result.getStatus());
    }

    /**
     * Handles Cable DELETE requests.
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/**")
    public ResponseEntity<Object> deleteCable(final HttpServletRequest request) {
        final TelematorResult result = execute(request, "/telemator/cables");
        return new ResponseEntity<>(result.getJson(), result.getStatus());
    }

}
