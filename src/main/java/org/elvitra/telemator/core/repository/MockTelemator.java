package org.elvitra.telemator.core.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MockTelemator implements Telemator {
    /**
     * Group 1 is the resource type, group 2 the optional id, e.g. "/telemator/circuits/10000"
     * gives "circuits" and "10000"; "/telemator/circuits" leaves the id null.
     */
    private static final Pattern URI_PATTERN = Pattern.compile("^/telemator/([^/]+)(?:/(.*))?$");

    private static final String CIRCUIT = "Circuit";

    private static final String CIRCUIT_JSON = "{\n"
            + "    \"Circuit.Circuit\" : \"10000\",\n"
            + "    \"Circuit.RelateType\" : \"\",\n"
            + "    \"Circuit.Type\" : \"FEIL\",\n"
            + "    \"Circuit.Owner\" : \"\",\n"
            + "    \"Circuit.Project\" : \"\",\n"
            + "    \"Circuit.Speed\" : \"\",\n"
            + "    \"Circuit.Wavelength\" : \"\",\n"
            + "    \"Circuit.Reference\" : \"FEIL\",\n"
            + "    \"Circuit.CircGrpId\" : 0,\n"
            + "    \"Circuit.NumWires\" : 1,\n"
            + "    \"Circuit.Category\" : \"INTERN\",\n"
            + "    \"Circuit.DtOrdered\" : \"2006-03-06T00:00:00Z\",\n"
            + "    \"Circuit.DtOrdDeliv\" : \"2006-03-06T00:00:00Z\",\n"
            + "    \"Circuit.DtRdyToUse\" : \"2006-03-06T00:00:00Z\",\n"
            + "    \"Circuit.DtTakeDown\" : \"\",\n"
            + "    \"Circuit.DtShutDown\" : \"\",\n"
            + "    \"Circuit.PeriodCost\" : 0.0,\n"
            + "    \"Circuit.Signaling\" : \"\",\n"
            + "    \"Circuit.ServiceLvl\" : \"\",\n"
            + "    \"Circuit.Engineer\" : \"\",\n"
            + "    \"Circuit.ExtSysId\" : 0,\n"
            + "    \"Circuit.ExtSysId2\" : 0,\n"
            + "    \"Circuit.ExtSysId3\" : 0,\n"
            + "    \"Circuit.ExtSysTxt\" : \"\",\n"
            + "    \"Circuit.RemarkM\" : \"Feil på leder 1 -brudd.Feilen oppsto på samme tid som det ble gjort befaring i\\r\\nskjøteskap langhøla.\",\n"
            + "    \"Circuit.InsWhen\" : \"2006-03-06T00:00:00Z\",\n"
            + "    \"Circuit.InsUser\" : \".CN=usr0001.OU=Bruke\",\n"
            + "    \"Circuit.UpdWhen\" : \"2006-03-06T00:00:00Z\",\n"
            + "    \"Circuit.UpdUser\" : \".CN=usr0001.OU=Bruke\"\n"
            + "}";
    private final Map<String, Map<String, String>> resources;
    private final Map<String, String> typeUri;

    /**
     * Starts with one circuit, id "10000"; state lives only in memory and HashMap is not
     * synchronized.
     */
    public MockTelemator() {
        final Map<String, String> circuits = new HashMap<>();
        circuits.put("10000", CIRCUIT_JSON);
        this.resources = new HashMap<>();
        this.resources.put(CIRCUIT, circuits);

        this.typeUri = new HashMap<>();
        this.typeUri.put(CIRCUIT, "circuits");
    }

    @Override
    public String executeHttpJson(final String method, final String uri, final String json) throws TelematorException {
        final Matcher matcher = URI_PATTERN.matcher(uri);
        if (matcher.matches()) {
            // The type is matched case-insensitively, but the id is kept as given.
            final String type = matcher.group(1).toLowerCase();
            final String id = matcher.group(2);

            switch (type) {
                case "circuits":
                    return executeCircuit(method, id, json);
            }
        }
        // Unknown or malformed URIs yield null rather than an error response.
        return null;
    }

    private String executeCircuit(final String method, final String id, final String json) throws TelematorException {
        switch (method) {
            case "GET":
                if (id == null) {
                    throw new TelematorException("Invalid operation");
                }
                return getResource(CIRCUIT, id);

            case "POST":
                // POST takes its id from the JSON body, not from the URI.
                return createResource(CIRCUIT, id, json);

            case "PUT":
                if (id == null) {
                    throw new TelematorException("Invalid operation");
                }
                return updateResource(CIRCUIT, id, json);

            default:
                throw new TelematorException("Invalid method");
        }
    }

    private String getResource(final String type, final String id) {
        final String resource = getInternalResource(type, id);
        if (resource == null) {
            return notFound("GET", type, id);
        }

        return resource(200, "GET", type, id, resource);
    }

    private String createResource(final String type, final String id, final String json) {
        // Looks for "Circuit.Circuit":"<value>" in the body; a missing field gives a null id,
        // which is still stored as a key.
        final String newId = getId(type, json);
        if (getInternalResource(type, newId) != null) {
            final String message = String.format("type: %s with id: %s already exists", type, newId);
            // A duplicate id is reported as 409 with the URI built from the request id.
            return error(409, message, "POST", getUri(type, id));
        }
        if (!this.resources.containsKey(type)) {
            this.resources.put(type, new HashMap<>());
        }
        this.resources.get(type).put(newId, json);

        return resource(201, "POST", type, newId, json);
    }

    private String updateResource(final String type, final String id, final String json) {
        final String resource = getInternalResource(type, id);
        if (resource == null) {
            // A missing resource on PUT is reported like a GET miss, with status 406.
            return notFound("GET", type, id);
        }

        if (!this.resources.containsKey(type)) {
            this.resources.put(type, new HashMap<>());
        }
        this.resources.get(type).put(id, json);

        // A successful update is reported with code 201 and method "POST".
        return resource(201, "POST", type, id, json);
    }

    private String resource(final int code, final String method, final String type, final String id, final String json) {
        return getResult(code, id, method, getUri(type, id), json);
    }

    private String notFound(final String method, final String type, final String id) {
        final String message = String.format("type: %s with id: %s not found", type, id);
        return error(406, message, method, getUri(type, id));
    }

    private String error(final int code, final String msg, final String method, final String uri) {
        final String json = String.format("{ \"status\": \"error\", \"msg\": \"%s\" }", msg);
        return getResult(code, msg, method, uri, json);
    }

    private String getResult(final int code, final String msg, final String method, final String uri, final String json) {
        // Result format: first line "code\tmsg\tmethod\turi", then the JSON body, e.g.
        // "200\t10000\tGET\t/telemator/circuits/10000\n{...}".
        return String.format("%d\t%s\t%s\t%s\n%s", code, msg, method, uri, json);
    }

    private String getId(final String type, final String json) {
        // The type is inserted unescaped into the regex, so it must contain no regex
        // metacharacters.
        final Pattern pattern = Pattern.compile("\"" + type + "\\." + type + "\"\\s*:\\s*\"([^\"]+)\"");
        final Matcher matcher = pattern.matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private String getUri(final String type, final String id) {
        final StringBuilder buf = new StringBuilder();
        buf.append("/telemator/").append(this.typeUri.get(type));
        if (id != null) {
            buf.append('/').append(id);
        }
        return buf.toString();
    }

    private String getInternalResource(final String type, final String id) {
        if (this.resources.containsKey(type) && this.resources.get(type).containsKey(id)) {
            return this.resources.get(type).get(id);
        }
        return null;
    }

}
