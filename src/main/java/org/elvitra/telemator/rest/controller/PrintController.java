/*
 * Serves printable output through content negotiation. A GET to /telemator/print/... picks a print
 * format from the Accept header and forwards the filter as a POST to the matching
 * /telemator/makeprint/... path. It then pulls the format's field out of the created result and
 * converts it. makePrint is the endpoint that receives that forwarded POST. The static prints
 * table maps each media type to the file format to request, the result field to read and how to
 * turn that field into the response body.
 */
package org.elvitra.telemator.rest.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.elvitra.telemator.core.services.TelematorResult;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/telemator")
public class PrintController extends AbstractRestController {

  private final static Map<String, PrintEntry> prints;
  static {
    prints = new HashMap<>();

    prints.put("*/*", new PrintEntry("txt", "Print_Txt", (s) -> s));
    prints.put("text/plain", new PrintEntry("txt", "Print_Txt", (s) -> s));
    prints.put("application/pdf", new PrintEntry("pdf", "Print_PDF_base64", "application/pdf", (s) -> Base64.getDecoder().decode(s)));
  }

  private final ObjectMapper mapper = new ObjectMapper();

  @RequestMapping(method = RequestMethod.GET, value = "/print/**")
  public ResponseEntity<Object> printTextPlain(
      @RequestParam("filter") final String filter,
      final HttpServletRequest request) throws IOException {
    Map<String, Object> content = new HashMap<>();

    String acceptHeader = request.getHeader("Accept");
    PrintEntry print = getPrint(acceptHeader);
    if (print == null) {
      // When no accepted media type has an entry, the reply is 406 and names the raw Accept
      // header.
      return error(HttpStatus.NOT_ACCEPTABLE, "Invalid media type: " + acceptHeader);
    }

    // The print is made through a POST to the makeprint form of the same path, for example
    // "/telemator/print/orders" becoming "/telemator/makeprint/orders".
    String uri = getRequestURI(request, false).
        replaceFirst("(?i)/print/", "/makeprint/");

    // The filter query parameter must be a JSON object; malformed JSON throws IOException out of
    // this method.
    content.put("Filter", parseJson(filter));
    content.put("FileFormat", print.fileFormat);
    content.put(HTTP_HEADERS, getHeaders(request, OPEN_API_HEADERS));

    TelematorResult result = execute(RequestMethod.POST.name(), uri, content);
    // The print is considered made only on 201 Created; any other status and JSON pass straight
    // back to the caller.
    if (result.getStatus() != HttpStatus.CREATED) {
      return ResponseEntity.status(result.getStatus()).body(result.getJson());

    } else {
      String field = (String) result.getJsonAsMap().get(print.printField);
      Object body = print.converter.apply(field);
      // Only 201 reaches this branch, and the print is answered with 200 OK.
      return ResponseEntity
          .status(HttpStatus.OK)
          .header("Content-Type", print.mediaType)
          .body(body);
    }
  }

  @RequestMapping(method = RequestMethod.POST, value = "/makeprint/**")
  public ResponseEntity<Object> makePrint(
      @RequestBody final Map<String, Object> body,
      final HttpServletRequest request) {
    TelematorResult result = execute(request, body);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

  /**
   * Returns the entry for the first media type, in preference order, that has one, or null when
   * none match. For "application/pdf;q=0.5, text/plain" the sorted order is text/plain then
   * application/pdf, so the text entry is chosen.
   */
  private PrintEntry getPrint(final String acceptHeader) {
    PrintEntry result = null;
    for (String mediaType : parseAcceptHeader(acceptHeader)) {
      result = prints.get(mediaType);
      if (result != null) {
        break;
      }
    }
    return result;
  }

  private List<String> parseAcceptHeader(String acceptHeader) {
    String accept = trimWithDefault(acceptHeader, "*/*");
    return Arrays.stream(accept.split(","))
        .map(String::trim)
        .sorted(new MediaTypeComparator())
        .map(PrintController::stripMediaTypeParameter)
        .collect(Collectors.toList());
  }

  private String trimWithDefault(String val, String def) {
    if (val == null || "".equals((val = val.trim()))) {
      return def;
    }
    return val;
  }

  /**
   * Drops everything from the first ';', so "text/plain;q=0.8" becomes "text/plain".
   */
  private static String stripMediaTypeParameter(String mediaType) {
    int pos = mediaType.indexOf(';');
    if (pos == -1) {
      return mediaType;
    }
    return mediaType.substring(0, pos);
  }

  private ResponseEntity<Object> error(HttpStatus status, String message) {
    TelematorResult result = new TelematorResult(status, message);
    return ResponseEntity.status(result.getStatus()).body(result.getJson());
  }

  @SuppressWarnings("unchecked")
  private Object parseJson(final String content) throws IOException {
    return mapper.readValue(content, Map.class);
  }

  /**
   * Describes one print format. The three-argument constructor defaults the response Content-Type
   * to text/plain with a UTF-8 charset.
   */
  private static class PrintEntry {
    private final static MediaType TEXT_PLAIN_UTF8 =
        new MediaType("text", "plain", StandardCharsets.UTF_8);
    final String fileFormat;
    final String printField;
    final String mediaType;
    final Function<String, Object> converter;

    PrintEntry(String fileFormat, String printField, Function<String, Object> converter) {
      this(fileFormat, printField, TEXT_PLAIN_UTF8.toString(), converter);
    }

    PrintEntry(String fileFormat, String printField, String mediaType, Function<String, Object> converter) {
      this.fileFormat = fileFormat;
      this.printField = printField;
      this.mediaType = mediaType;
      this.converter = converter;
    }
  }

  /**
   * Orders higher q values first. Sorting an ordered stream is stable, so entries with equal q
   * keep their header order.
   */
  private static class MediaTypeComparator implements Comparator<String> {
    @Override
    public int compare(String media1, String media2) {
      // For media1 at q=1 and media2 at q=0.5, diff is -0.5 and signum gives -1, so media1 sorts
      // first.
      double diff = getQ(media2) - getQ(media1);
      double signum = Math.signum(diff);
      return (int) signum;
    }

    /**
     * Returns the first q parameter after the media type, defaulting to 1 when there is none. A
     * non-numeric q makes parseDouble throw NumberFormatException.
     */
    private double getQ(String mediaType) {
      int pos = mediaType.indexOf(';');
      if (pos != -1) {
        for (String param : mediaType.substring(pos + 1).split(";")) {
          String[] values = param.split("=");
          if (values.length == 2 && "q".equals(values[0].trim().toLowerCase())) {
            return Double.parseDouble(values[1].trim());
          }
        }
      }
      return 1;
    }
  }

}
