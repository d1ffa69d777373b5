package org.elvitra.telemator.core.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.elvitra.telemator.core.repository.Telemator;
import org.elvitra.telemator.core.repository.TelematorException;
import org.springframework.http.HttpStatus;

/**
 * Default implementation of {@link TelematorService}.
 */
public class DefaultTelematorService implements TelematorService {

  private final Telemator telemator;
  private final ObjectMapper mapper;

  /**
   * Create a {@link TelematorService telematorService}.
   * @param telemator the telemator component
   * @param mapper the object mapper to use
   */
  public DefaultTelematorService(final Telemator telemator, final ObjectMapper mapper) {
    this.telemator = telemator;
    this.mapper = mapper;
  }

  @Override
  public TelematorResult execute(final String method, final String uri) {
    return execute(method, uri, null);
  }

  @Override
  public TelematorResult execute(final String method, final String uri, final Object content) {
    try {
      // A null body is sent as an empty string rather than the JSON literal null, so calls without
      // content carry no payload.
      final String json = telemator.executeHttpJson(method, uri, toJson(content));

      return TelematorResult.create(mapper, json);
    } catch (TelematorException | JsonProcessingException ex) {
      // Transport and serialization failures both become a 500 result carrying the exception
      // message, so callers never see these checked exceptions.
      return new TelematorResult(HttpStatus.INTERNAL_SERVER_ERROR, ex.getMessage());
    }
  }

  private String toJson(final Object content) throws JsonProcessingException {
    if (content == null) {
      return "";
    }
    // Use writeValueAsString in all cases, also when the content is a String,
    // so that a String is serialized as a JSON string value.
    return mapper.writeValueAsString(content);
  }

}
