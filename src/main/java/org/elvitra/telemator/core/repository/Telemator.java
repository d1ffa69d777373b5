/*
 * Takes an HTTP method, URI and JSON body, and returns the reply text.
 */
package org.elvitra.telemator.core.repository;

public interface Telemator {

    String executeHttpJson(String method, String uri, String json) throws TelematorException;
}
