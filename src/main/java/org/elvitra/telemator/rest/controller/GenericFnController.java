/*
 * Exposes a catch-all REST endpoint under /telemator/fn/ that forwards every GET, POST, PUT, PATCH
 * and DELETE to the inherited execute. The JSON and status in the returned TelematorResult are
 * sent back unchanged. POST, PUT and PATCH pass the request body through as a JSON object map. A
 * POST that yields 201 Created also gets a Location header.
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
@RequestMapping("/telemator/fn/**")
public class GenericFnController extends AbstractRestController {

  final static String PREFIX = "/telemator/fn/";


  @RequestMapping(method = RequestMethod.GET)
  public ResponseEntity<Object> viewGeneric(final HttpServletRequest request) {
    TelematorResult result = execute(request);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  @RequestMapping(method = RequestMethod.POST)
  public ResponseEntity<Object> createGeneric(
      @RequestBody final Map<String, Object> object,
      final UriComponentsBuilder builder,
      final HttpServletRequest request) {
    TelematorResult result = execute(request, object);
    HttpHeaders headers = new HttpHeaders();
    if (result.getStatus() == HttpStatus.CREATED) {
      // The Location is set only on 201 Created. The template handed to buildUri, together with
      // the result, is the request's path info plus "/{id}", so the new resource is addressed
      // beneath the path that was posted to.
      headers.setLocation(buildUri(builder, request, result, request.getPathInfo() + "/{id}"));
    }
    return new ResponseEntity<>(result.getJson(), headers, result.getStatus());
  }

  @RequestMapping(method = RequestMethod.PUT)
  public ResponseEntity<Object> updateGeneric(
      @RequestBody final Map<String, Object> object,
      final HttpServletRequest request) {
    TelematorResult result = execute(request, object);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  @RequestMapping(method = RequestMethod.PATCH)
  public ResponseEntity<Object> patchGeneric(
      @RequestBody final Map<String, Object> object,
      final HttpServletRequest request) {
    TelematorResult result = execute(request, object);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  @RequestMapping(method = RequestMethod.DELETE)
  public ResponseEntity<Object> deleteGeneric(
      final HttpServletRequest request) {
    TelematorResult result = execute(request);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

}
