/*
 * Exposes a catch-all endpoint under /telemator/fx/ for every HTTP method. Each request is wrapped
 * into a map that describes the call: method, function name, URI, headers, query parameters and
 * raw body. That map goes to the inherited execute as the body. The reply map sets the real HTTP
 * response: its Body, Format and Headers entries pick the payload, the content type and extra
 * headers. For POSTs it also resolves a Location.
 */
package org.elvitra.telemator.rest.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elvitra.telemator.core.services.TelematorResult;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Base64Utils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/telemator/fx/**")
public class GenericFxController extends AbstractRestController {

  final static String PREFIX = "/telemator/fx/";


  @RequestMapping(method = RequestMethod.GET)
  public ResponseEntity<Object> viewGeneric(
      final HttpServletRequest request,
      final HttpServletResponse response) {
    TelematorResult result = execute(request);
    return createResult(request, response, null, result);
  }

  @RequestMapping(method = RequestMethod.POST)
  public ResponseEntity<Object> createGeneric(
      @RequestBody final Object object,
      final HttpServletRequest request,
      final HttpServletResponse response,
      final UriComponentsBuilder builder) {
    TelematorResult result = execute(request, object);
    return createResult(request, response, builder, result);
  }

  @RequestMapping(method = RequestMethod.PUT)
  public ResponseEntity<Object> updateGeneric(
      @RequestBody final Object object,
      final HttpServletRequest request,
      final HttpServletResponse response) {
    TelematorResult result = execute(request, object);
    return createResult(request, response, null, result);
  }

  @RequestMapping(method = RequestMethod.PATCH)
  public ResponseEntity<Object> patchGeneric(
      @RequestBody final Object object,
      final HttpServletRequest request,
      final HttpServletResponse response) {
    TelematorResult result = execute(request, object);
    return createResult(request,response,  null, result);
  }

  @RequestMapping(method = RequestMethod.DELETE)
  public ResponseEntity<Object> deleteGeneric(
      final HttpServletRequest request,
      final HttpServletResponse response) {
    TelematorResult result = execute(request);
    return createResult(request, response, null, result);
  }

  @Override
  protected TelematorResult execute(HttpServletRequest request) {
    // The cast to Object selects this class's two-argument overload, not an inherited one.
    // Bodiless GETs and DELETEs are therefore wrapped the same way, with a null Body.
    return execute(request, (Object) null);
  }

  /**
   * Every call sends the same six keys to super.execute, so the function always receives Method,
   * Function, Uri, Headers, Parameters and Body, even when some of them are null or empty.
   */
  protected TelematorResult execute(HttpServletRequest request, Object body) {
    Map<String, Object> content = new HashMap<>();
    content.put("Method", request.getMethod());
    content.put("Function", getFunction(request));
    content.put("Uri", getRequestURI(request, true));
    content.put("Headers", getHeaders(request));
    content.put("Parameters", getParameters(request));
    content.put("Body", body);
    return super.execute(request, content);
  }

  /**
   * Takes the path segment right after the prefix. "/telemator/fx/report/7" gives "report",
   * "/telemator/fx/report" also gives "report", and a URI outside the prefix gives "".
   */
  private String getFunction(HttpServletRequest request) {
    String uri = getRequestURI(request, false);
    if (uri.startsWith(PREFIX)) {
      String func = uri.substring(PREFIX.length());
      int pos = func.indexOf('/');
      return pos == -1 ? func : func.substring(0, pos);
    } else {
      return "";
    }
  }

  /**
   * Flattens the servlet parameter map into a multi-value map, one add per value. A repeated
   * parameter such as ?a=1&a=2 keeps both values under "a".
   */
  private MultiValueMap<String, String> getParameters(HttpServletRequest request) {
    MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();

    for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
      for (String value : entry.getValue()) {
        parameters.add(entry.getKey(), value);
      }
    }
    return parameters;
  }

  private ResponseEntity<Object> createResult(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final UriComponentsBuilder builder,
      TelematorResult result) {

    // Any result outside the 2xx range is returned as is, without reading Body, Format or Headers.
    if (result.getStatus().value() < 200 || result.getStatus().value() >= 300) {
      return new ResponseEntity<>(result.getJson(), result.getStatus());
    } else if (!(result.getJson() instanceof Map)) {
      return new ResponseEntity<>(error("Call to fx did not return proper content."), HttpStatus.INTERNAL_SERVER_ERROR);

    } else {
      Map<String, Object> content = result.getJsonAsMap();

      Object body = content.get("Body");
      // Format defaults to "json" and is lowercased, so "HTML" and "html" choose the same case.
      String format = content.getOrDefault("Format", "json").toString().toLowerCase();
      MultiValueMap<String, String> headers = new LinkedMultiValueMap<>((Map<String, List<String>>) content.getOrDefault("Headers", new HashMap<>()));
      // A Content-Type that the function supplies always wins; the switch below adds a default
      // only when none is present.
      boolean hasContentType = headers.containsKey("Content-Type");

      switch (format) {
        case "json":
          if (!hasContentType) {
            headers.add("Content-Type", "application/json");
          }
          break;
        case "base64":
          if (!hasContentType) {
            headers.add("Content-Type", "application/octet-stream");
          }
          if (body != null) {
            // A base64 body is decoded to a byte array here, which the response writes as raw
            // bytes, not as a serialized object.
            body = Base64Utils.decodeFromString(body.toString());
          }
          break;
        case "html":
          if (!hasContentType) {
            headers.add("Content-Type", "text/html");
          }
          break;
        // Unknown formats fall back to application/json and leave the body untouched.
        default:
          if (!hasContentType) {
            headers.add("Content-Type", "application/json");
          }
          break;
      }

      // For POSTs, if a Location is not already set add it.
      if (request.getMethod().equals("POST") && builder != null) {
        List<String> locations = new ArrayList<>();
        String location = headers.getFirst("Location");
        if (headers.containsKey("Location") && location != null) {
          // A function-supplied Location starting with "/" is appended as a path to the request's
          // builder. Any other value, such as an absolute URL, is used verbatim. With no Location,
          // buildUri derives one from the path info plus "/{id}".
          if (location.startsWith("/")) {
            locations.add(builder.path(location).build().toString());
          } else {
            locations.add(location);
          }
        } else {
          locations.add(buildUri(builder, request, result, request.getPathInfo() + "/{id}").toString());
        }
        // put replaces any Location values with the single resolved one.
        headers.put("Location", locations);
      }

      return new ResponseEntity<>(body, headers, result.getStatus());
    }
  }

  /**
   * Builds a fixed JSON error envelope by string formatting, with "status" set to "error" and the
   * message inserted as is.
   */
  private static String error(final String msg) {
    return String.format(
        "{\"status\":\"error\",\"message\":\"%s\"}",
        msg
    );
  }

}
