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
 * Customer rest controller.
 */
@RestController
@RequestMapping("/telemator/customers")
public class CustomerController extends AbstractRestController {

  /**
   * Handles GET requests.
   * 
   * @param request the request
   * @return the {@link ResponseEntity response}
   */
  @RequestMapping(method = RequestMethod.GET, value = "/**")
  public ResponseEntity<Object> viewCustomer(final HttpServletRequest request) {
    // The prefix marks the next segment as the id for optional Base64 URL decoding.
    final TelematorResult result = execute(request, "/telemator/customers");
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  /**
   * Handles POST requests.
   * 
   * @param customer the customer payload
   * @param builder the URI builder
   * @param request the request
   * @return the {@link ResponseEntity response}
   */
  @RequestMapping(method = RequestMethod.POST, value = "/**")
  public ResponseEntity<Object> createCustomer(@RequestBody final Map<String, Object> customer,
          final UriComponentsBuilder builder, final HttpServletRequest request) {
    final TelematorResult result = execute(request, "/telemator/customers", customer);
    final HttpHeaders headers = new HttpHeaders();
    // A Location header is set only on 201, with the result message used as the id.
    if (result.getStatus() == HttpStatus.CREATED) {
      // buildUri may return null, in which case no location is set.
      headers.setLocation(buildUri(builder, request, result, "/telemator/customers/{id}"));
    }

    // The body and status of the Telemator result are passed through, including error maps.
    return new ResponseEntity<>(result.getJson(), headers, result.getStatus());
  }

  /**
   * Handles PUT requests.
   * 
   * @param customer the customer payload
   * @param request the request
   * @return the {@link ResponseEntity response}
   */
  @RequestMapping(method = RequestMethod.PUT, value = "/**")
  public ResponseEntity<Object> updateCustomer(@RequestBody final Map<String, Object> customer,
          final HttpServletRequest request) {
    // The payload map also receives the forwarded "http-headers" entry.
    final TelematorResult result = execute(request, "/telemator/customers", customer);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  /**
   * Handles DELETE requests.
   * 
   * @param request the request
   * @return the {@link ResponseEntity response}
   */
  @RequestMapping(method = RequestMethod.DELETE, value = "/**")
  public ResponseEntity<Object> deleteCustomer(final HttpServletRequest request) {
    final TelematorResult result = execute(request, "/telemator/customers");
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }
}
