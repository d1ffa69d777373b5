/*
 * Exposes REST endpoints for traces under /telemator/traces and any deeper path. GET, POST, PUT
 * and DELETE all delegate to the inherited execute with the fixed base path "/telemator/traces".
 * The JSON and status come back unchanged. A POST answered with 201 Created also gets a Location
 * header.
 */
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

@RestController
@RequestMapping("/telemator/traces")
public class TracesController extends AbstractRestController {

  @RequestMapping(method = RequestMethod.GET, value = "/**")
  public ResponseEntity<Object> viewTraces(final HttpServletRequest request) {
    // Every sub-path under /traces is executed against the same explicit base path, not one
    // derived from the request mapping.
    TelematorResult result = execute(request, "/telemator/traces");
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  @RequestMapping(method = RequestMethod.POST, value = "/**")
  public ResponseEntity<Object> createTrace(
      @RequestBody final Map<String, Object> trace,
      final UriComponentsBuilder builder,
      final HttpServletRequest request) {
    TelematorResult result = execute(request, "/telemator/traces", trace);
    HttpHeaders headers = new HttpHeaders();
    if (result.getStatus() == HttpStatus.CREATED) {
      // The Location template is fixed at the traces base with an {id} placeholder and goes to
      // buildUri with the result. Any status other than 201 leaves the headers empty.
      headers.setLocation(buildUri(builder, request, result, "/telemator/traces/{id}"));
    }

    return new ResponseEntity<>(result.getJson(), headers, result.getStatus());
  }

  @RequestMapping(method = RequestMethod.PUT, value = "/**")
  public ResponseEntity<Object> updateTrace(
      @RequestBody final Map<String, Object> trace,
      final HttpServletRequest request) {
    TelematorResult result = execute(request, "/telemator/traces", trace);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  @RequestMapping(method = RequestMethod.DELETE, value = "/**")
  public ResponseEntity<Object> deleteTrace(final HttpServletRequest request) {
    TelematorResult result = execute(request, "/telemator/traces");
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }
}
