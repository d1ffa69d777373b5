package org.elvitra.telemator.core.services;

/**
 * Service for accessing Telemator.
 */
public interface TelematorService {

  /**
   * Execute Telemator call with method and uri only.
   * @param method HTTP method
   * @param uri URI as a String
   * @return the {@link TelematorResult result}
   */
  TelematorResult execute(String method, String uri);

  /**
   * Execute Telemator call with method and uri and content.
   * @param method HTTP method
   * @param uri URI as a String
   * @param content the content as an object
   * @return the {@link TelematorResult result}
   */
  TelematorResult execute(String method, String uri, Object content);
}
