/*
 * Accepts a POSTed JSON object at /telemator/importtablesfromfile and hands it to the inherited
 * execute. The result's JSON and status go back to the caller.
 */
package org.elvitra.telemator.rest.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.elvitra.telemator.core.services.TelematorResult;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/telemator/importtablesfromfile")
public class ImportTablesFromFileController extends AbstractRestController {

  @RequestMapping(method = RequestMethod.POST)
  public ResponseEntity<Object> importFromFile(
      @RequestBody final Map<String, Object> importFile,
      final HttpServletRequest request) {
    // The whole request body map is passed through as the payload. The response carries no
    // Location header, whatever the status.
    TelematorResult result = execute(request, importFile);
    return new ResponseEntity<>(result.getJson(), result.getStatus());
  }

}
