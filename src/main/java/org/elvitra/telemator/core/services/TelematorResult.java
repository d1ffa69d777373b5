package org.elvitra.telemator.core.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Result from Telemator.
 */
public class TelematorResult {

  /**
   * Matches a status code of three digits, a tab, a message and optional extra tab fields on the
   * first line, then a JSON body after optional whitespace. For example "201\tabc\n{...}" gives
   * status 201 and message "abc".
   */
  private static final Pattern PATTERN = Pattern.compile(
          "(?ms)^(\\d{3})\t([^\t\n]*)(?:\t(?:[^\t\n]*))*\n\\s*"
          // JSON begins with { or [ or null and ends with } or ]...
          + "((?:\\{.*}[^}]*)|(?:\\[.*])[^]]*|null.*)$");

  private final HttpStatus status;
  private final String message;
  private final Object json;

  /**
   * Create TelematorResult.
   * @param status the status
   * @param message the error message as a string
   */
  public TelematorResult(final HttpStatus status, final String message) {
    // Error results carry a map with "status" set to "error" and the message, so callers always
    // get a JSON object body.
    this(status, message, createErrorMap(message));
  }

  private TelematorResult(final HttpStatus status, final String message, final Object json) {
    this.status = status;
    this.message = message;
    this.json = json;
  }

  public HttpStatus getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public Object getJson() {
    return json;
  }

  /**
   * Returns the JSON result as a list.
   * An assertion is made to verify that json is a list.
   * @return the json result as a list
   */
  public List<Object> getJsonAsList() {
    // The check runs only when assertions are enabled. Otherwise a wrong type fails later with a
    // ClassCastException.
    assert json instanceof List : "JSON is NOT a list";
    @SuppressWarnings("unchecked")
    final List<Object> list = (List<Object>) json;
    return list;
  }

  /**
   * Returns the JSON result as a map.
   * An assertion is made to verify that json is a map.
   * @return the json result as a map
   */
  public Map<String, Object> getJsonAsMap() {
    assert json instanceof Map : "JSON is NOT a map";
    @SuppressWarnings("unchecked")
    final Map<String, Object> map = (Map<String, Object>) json;
    return map;
  }

  /**
   * Create a Telemator result from a Telemator return string.
   * @param mapper the ObjectMapper
   * @param content the content to parse
   * @return the {@link TelematorResult result}
   */
  public static TelematorResult create(final ObjectMapper mapper, final String content) {
    final Matcher matcher = PATTERN.matcher(content);
    // The whole content must match, not just a prefix, or the result is reported as invalid.
    if (matcher.matches()) {
      try {
        final HttpStatus status = getStatus(matcher.group(1));
        final String message = matcher.group(2);
        final Object json = parseJson(mapper, matcher.group(3));

        return new TelematorResult(status, message, json);
      } catch (final IllegalArgumentException | IOException ex) {
        return new TelematorResult(HttpStatus.INTERNAL_SERVER_ERROR,
                "Failed to parse Telemator result");
      }
    }
    return new TelematorResult(HttpStatus.INTERNAL_SERVER_ERROR, "Invalid Telemator result");
  }

  private static HttpStatus getStatus(final String code) {
    return HttpStatus.valueOf(Integer.parseInt(code));
  }

  private static Object parseJson(final ObjectMapper mapper, final String content)
          throws IOException {
    // A "null" body is replaced by an empty map, so callers treating the JSON as a map still get
    // one.
    if (content.startsWith("null")) {
      LoggerFactory.getLogger(TelematorResult.class).warn("Got 'null' content.");
      return mapper.readValue("{}", Map.class);
    } else if (content.charAt(0) == '[') {
      return mapper.readValue(content, List.class);
    }
    return mapper.readValue(content, Map.class);
  }

  private static Object createErrorMap(final String message) {
    final Map<String, Object> json = new LinkedHashMap<>();
    json.put("status", "error");
    json.put("message", message);
    return json;
  }
}
