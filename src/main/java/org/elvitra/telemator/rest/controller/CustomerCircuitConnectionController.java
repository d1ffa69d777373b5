package org.elvitra.telemator.rest.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.elvitra.telemator.core.services.TelematorResult;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for CustomerCircuitConnection resources.
 */
@RestController
@RequestMapping("/telemator/customercircuitconnection")
public class CustomerCircuitConnectionController extends AbstractRestController {

    /**
     * POST request for CustomerCircuitConnection.
     * @param customer the customer payload
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.POST, value = "/**")
    public ResponseEntity<Object> createCustomerCircuitConnection(@RequestBody final Map<String, Object> customer,
            final HttpServletRequest request) {
        // No Location header is set here, even when the result is 201.
        final TelematorResult result = execute(request, "/telemator/customercircuitconnection", customer);
        return new ResponseEntity<>(result.getJson(), result.getStatus());
    }

    /**
     * DELETE request for CustomerCircuitConnection.
     * @param customer the customer payload
     * @param request the request
     * @return the {@link ResponseEntity response}
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/**")
    public ResponseEntity<Object> deleteCustomerCircuitConnection(@RequestBody final Map<String, Object> customer,
            final HttpServletRequest request) {
        // DELETE here takes a request body, which is forwarded with the headers added to it.
        final TelematorResult result = execute(request, "/telemator/customercircuitconnection", customer);
        return new ResponseEntity<>(result.getJson(), result.getStatus());
    }

}
