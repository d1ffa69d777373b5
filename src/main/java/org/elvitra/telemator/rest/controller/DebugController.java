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
 * Debug controller.
 */
@RestController
@RequestMapping("/telemator/debug")
public class DebugController extends AbstractRestController {

  /**
   * Handles GET requests.
   * 
   * @param request the request
   * @return the {@link ResponseEntity response}
   */
  @RequestMapping(method = RequestMethod.GET, value = "/**")
  public ResponseEntity<Object> viewDebug(final HttpServletRequest request) {
    // Without a prefix, no id segment is decoded, even when the base64url header is set.
    final TelematorResult result = execute(request);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  /**
   * Handles POST requests.
   * 
   * @param debug the debug payload
   * @param builder the URI builder
   * @param request the request
   * @return the {@link ResponseEntity response}
   */
  @RequestMapping(method = RequestMethod.POST, value = "/**")
  public ResponseEntity<Object> createDebug(@RequestBody final Map<String, Object> debug,
          final UriComponentsBuilder builder, final HttpServletRequest request) {
    // Unlike the other handlers here, POST passes a prefix, so its first segment can be Base64 URL
    // decoded.
    final TelematorResult result = execute(request, "/telemator/debug", debug);
    final HttpHeaders headers = new HttpHeaders();
    // Only a 201 result leads to a Location header, whose id is taken from the result message.
    if (result.getStatus() == HttpStatus.CREATED) {
      headers.setLocation(buildUri(builder, request, result, "/telemator/debug/{id}"));
    }

    return new ResponseEntity<>(result.getJson(), headers, result.getStatus());
  }

  /**
   * Handles PUT requests.
   * 
   * @param debug the debug payload
   * @param request the request
   * @return the {@link ResponseEntity response}
   */
  @RequestMapping(method = RequestMethod.PUT, value = "/**")
  public ResponseEntity<Object> updateDebug(@RequestBody final Map<String, Object> debug,
          final HttpServletRequest request) {
    // No prefix is passed, so path ids are forwarded without Base64 URL decoding.
    final TelematorResult result = execute(request, debug);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  /**
   * Handles DELETE requests.
   * 
   * @param request the request
   * @return the {@link ResponseEntity response}
   */
  @RequestMapping(method = RequestMethod.DELETE, value = "/**")
  public ResponseEntity<Object> deleteDebug(final HttpServletRequest request) {
    final TelematorResult result = execute(request);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }
}
