/*
 * Exposes REST endpoints for points under /telemator/points and any deeper path. GET, POST, PUT
 * and DELETE all delegate to the inherited execute with the fixed base path "/telemator/points".
 * The JSON and status from that call come back unchanged. A POST answered with 201 Created also
 * gets a Location header.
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
@RequestMapping("/telemator/points")
public class PointController extends AbstractRestController {

  @RequestMapping(method = RequestMethod.GET, value = "/**")
  public ResponseEntity<Object> viewPoint(final HttpServletRequest request) {
    // The base path is passed explicitly rather than read from the request, so every sub-path
    // under /points is executed against the same base.
    TelematorResult result = execute(request, "/telemator/points");
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  @RequestMapping(method = RequestMethod.POST, value = "/**")
  public ResponseEntity<Object> createPoint(
      @RequestBody final Map<String, Object> point,
      final UriComponentsBuilder builder,
      final HttpServletRequest request) {
    TelematorResult result = execute(request, "/telemator/points", point);
    HttpHeaders headers = new HttpHeaders();
    if (result.getStatus() == HttpStatus.CREATED) {
      // The Location template is fixed at the points base with an {id} placeholder, passed to
      // buildUri with the result. It is added only on 201 Created.
      headers.setLocation(buildUri(builder, request, result, "/telemator/points/{id}"));
    }

    return new ResponseEntity<>(result.getJson(), headers, result.getStatus());
  }

  @RequestMapping(method = RequestMethod.PUT, value = "/**")
  public ResponseEntity<Object> updatePoint(
      @RequestBody final Map<String, Object> point,
      final HttpServletRequest request) {
    TelematorResult result = execute(request, "/telemator/points", point);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  @RequestMapping(method = RequestMethod.DELETE, value = "/**")
  public ResponseEntity<Object> deletePoint(final HttpServletRequest request) {
    TelematorResult result = execute(request, "/telemator/points");
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

}
