/*
 * Emulates the COM server in memory. executeHttpJson splits the URI into a type segment and an
 * optional id. It sends the six resource families to create, read, update and delete over a map of
 * raw JSON strings, and the other known segments to print, function or echo handlers. Every reply
 * is one string: a tab-separated status line of code, message, method and URI, a newline, then a
 * JSON body. A URI that does not fit the pattern or names an unknown segment yields null.
 */
package org.elvitra.telemator.core.repository;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory stand-in for the Telemator COM server, used where that server cannot run. It keeps
 * circuits, cables, customers, equipment, points and traces, makes prints of them, and answers
 * the fn, fx, debug, import and customer-circuit connection calls by echoing what was sent.
 */
public class MockTelemator implements Telemator {
    /**
     * Group 1 is the resource type, group 2 the optional id, e.g. "/telemator/circuits/10000"
     * gives "circuits" and "10000"; "/telemator/circuits" leaves the id null. A query string is
     * left out of both.
     */
    private static final Pattern URI_PATTERN = Pattern.compile("^/telemator/([^/?]+)(?:/([^?]*))?(?:\\?.*)?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Type names serve as keys in both maps and as the prefix of each type's id field, e.g.
     * "Circuit.Circuit".
     */
    private static final String CIRCUIT = "Circuit";
    private static final String CABLE = "Cable";
    private static final String CUSTOMER = "Customer";
    private static final String EQUIPMENT = "Equipment";
    private static final String POINT = "Point";
    private static final String TRACE = "Trace";

    /**
     * Seed record for circuit "10000"; print filters such as {"Circuit.Type":"FEIL"} match against
     * these values.
     */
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
    /**
     * Maps a type name, e.g. "Circuit", to a map from id to the JSON text exactly as it was sent.
     * A type's inner map appears with its first stored record.
     */
    private final Map<String, Map<String, String>> resources;
    /**
     * Maps a type name to its URI segment, e.g. "Circuit" to "circuits"; getType searches it the
     * other way.
     */
    private final Map<String, String> typeUri;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Starts with one circuit, id "10000"; state lives only in memory, and calls are serialized.
     */
    public MockTelemator() {
        final Map<String, String> circuits = new HashMap<>();
        circuits.put("10000", CIRCUIT_JSON);
        this.resources = new HashMap<>();
        this.resources.put(CIRCUIT, circuits);

        this.typeUri = new HashMap<>();
        this.typeUri.put(CIRCUIT, "circuits");
        this.typeUri.put(CABLE, "cables");
        this.typeUri.put(CUSTOMER, "customers");
        this.typeUri.put(EQUIPMENT, "equipment");
        this.typeUri.put(POINT, "points");
        this.typeUri.put(TRACE, "traces");
    }

    @Override
    public synchronized String executeHttpJson(final String method, final String uri, final String json) throws TelematorException {
        final Matcher matcher = URI_PATTERN.matcher(uri);
        if (matcher.matches()) {
            // The type is matched case-insensitively; the id keeps its case and is URL-decoded.
            final String type = matcher.group(1).toLowerCase();
            // For example, "/telemator/Circuits/a%20b?x=1" gives type "circuits" and id "a b".
            final String id = matcher.group(2) == null ? null : URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8);

            // Resource segments win: "circuits" maps to "Circuit", and anything else falls through
            // to the switch.
            final String resourceType = getType(type);
            if (resourceType != null) {
                return executeResource(resourceType, method, id, json);
            }
            switch (type) {
                case "makeprint":
                    return makePrint(uri, id, json);
                case "fx":
                    return executeFunction(method, uri, id, json);
                case "fn":
                case "debug":
                case "importtablesfromfile":
                case "customercircuitconnection":
                    // The message field is the id, or the segment itself when there is none, so
                    // "/telemator/fn/Sum" gives "Sum" and "/telemator/fn" gives "fn".
                    return echo(method, uri, id == null || id.isEmpty() ? type : id, json);
            }
        }
        return null;
    }

    private String executeResource(final String type, final String method, final String id, final String json) throws TelematorException {
        // Method names are compared exactly, so "get" is refused as an invalid method.
        switch (method) {
            case "GET":
                // GET, PUT and DELETE need an id in the URI; POST takes its id from the body
                // instead.
                if (id == null) {
                    throw new TelematorException("Invalid operation");
                }
                return getResource(type, id);

            case "POST":
                return createResource(type, id, json);

            case "PUT":
                if (id == null) {
                    throw new TelematorException("Invalid operation");
                }
                return updateResource(type, id, json);

            case "DELETE":
                if (id == null) {
                    throw new TelematorException("Invalid operation");
                }
                return deleteResource(type, id);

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
        // Looks for "Circuit.Circuit":"<value>" in the body; a missing field is refused with 400.
        final String newId = getId(type, json);
        if (newId == null) {
            // The error URI is built from the request's URI id, which may be null, giving e.g.
            // "/telemator/circuits".
            return error(400, String.format("type: %s has no id", type), "POST", getUri(type, id));
        }
        if (getInternalResource(type, newId) != null) {
            final String message = String.format("type: %s with id: %s already exists", type, newId);
            return error(409, message, "POST", getUri(type, id));
        }
        if (!this.resources.containsKey(type)) {
            this.resources.put(type, new HashMap<>());
        }
        // A POST to "/telemator/circuits" with "Circuit.Circuit":"20000" stores the body under
        // "20000" and answers 201 with URI "/telemator/circuits/20000". Posting the same body
        // again gives 409.
        this.resources.get(type).put(newId, json);

        return resource(201, "POST", type, newId, json);
    }

    private String updateResource(final String type, final String id, final String json) {
        final String resource = getInternalResource(type, id);
        if (resource == null) {
            // A missing resource on PUT is reported with status 406.
            return notFound("PUT", type, id);
        }

        if (!this.resources.containsKey(type)) {
            this.resources.put(type, new HashMap<>());
        }
        // The whole record is replaced by the new body. The id inside the body is not checked, so
        // the record stays under the URI id.
        this.resources.get(type).put(id, json);

        // A successful update is reported with code 200.
        return resource(200, "PUT", type, id, json);
    }

    private String deleteResource(final String type, final String id) {
        final String resource = getInternalResource(type, id);
        if (resource == null) {
            return notFound("DELETE", type, id);
        }
        // The type map must exist here, because the lookup above found the record.
        this.resources.get(type).remove(id);

        // The removed record is sent back as the body.
        return resource(200, "DELETE", type, id, resource);
    }

    /**
     * Prints the resources of the family named by the id whose fields equal every "Filter" entry,
     * as text in "Print_Txt", or for the "pdf" file format base64-encoded in "Print_PDF_base64".
     */
    private String makePrint(final String uri, final String family, final String json) throws TelematorException {
        // The id segment names the family to print, e.g. "circuits", so without it there is
        // nothing to print.
        if (family == null) {
            throw new TelematorException("Invalid operation");
        }
        final Map<?, ?> request = parse(json);
        final Map<?, ?> filter = (Map<?, ?>) request.get("Filter");
        final StringBuilder text = new StringBuilder();
        // An unknown family gives a null type, which matches no stored map. The print is then
        // empty and still answered with 201.
        final String type = getType(family.toLowerCase());
        for (final Map.Entry<String, String> entry : this.resources.getOrDefault(type, Collections.emptyMap()).entrySet()) {
            final Map<?, ?> fields = parse(entry.getValue());
            // Filter entries match only when key and parsed value are equal.
            // {"Circuit.NumWires":1} selects the seed circuit but 1.0 does not, since Jackson
            // reads those as Integer and Double.
            if (filter == null || fields.entrySet().containsAll(filter.entrySet())) {
                // Each record gives a header such as "Circuit 10000", then one indented "key:
                // value" line per field. Record order follows the HashMap, not the ids.
                text.append(type).append(' ').append(entry.getKey()).append('\n');
                fields.forEach((key, value) -> text.append("    ").append(key).append(": ").append(value).append('\n'));
            }
        }
        // Only the exact string "pdf" selects base64; any other or missing FileFormat gives plain
        // text.
        final Map<String, String> print = "pdf".equals(request.get("FileFormat"))
                ? Collections.singletonMap("Print_PDF_base64", Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)))
                : Collections.singletonMap("Print_Txt", text.toString());
        return getResult(201, family, "POST", uri, write(print));
    }

    /**
     * The stand-in function replies with the call's "Body" when that is a JSON object, else with
     * an empty object.
     */
    private String executeFunction(final String method, final String uri, final String function, final String json) throws TelematorException {
        final Object body = parse(json).get("Body");
        final String reply = body instanceof Map ? write(body) : "{}";
        // POST answers 201 and other methods 200; without a function name the message field is
        // empty.
        return getResult("POST".equals(method) ? 201 : 200, function == null ? "" : function, method, uri, reply);
    }

    private String echo(final String method, final String uri, final String msg, final String json) {
        // A null or empty body is echoed as "{}".
        return getResult("POST".equals(method) ? 201 : 200, msg, method, uri, json == null || json.isEmpty() ? "{}" : json);
    }

    private Map<?, ?> parse(final String json) throws TelematorException {
        try {
            // Null or empty text parses to an empty map. Malformed JSON, or JSON that is not an
            // object such as "[1]", raises TelematorException with the parser's message.
            return json == null || json.isEmpty() ? Collections.emptyMap() : mapper.readValue(json, Map.class);
        } catch (final IOException ex) {
            throw new TelematorException(ex.getMessage());
        }
    }

    private String write(final Object json) throws TelematorException {
        try {
            return mapper.writeValueAsString(json);
        } catch (final IOException ex) {
            throw new TelematorException(ex.getMessage());
        }
    }

    private String getType(final String family) {
        for (final Map.Entry<String, String> entry : this.typeUri.entrySet()) {
            // The comparison is exact and case-sensitive, so callers lowercase the segment first;
            // unknown segments give null.
            if (entry.getValue().equals(family)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private String resource(final int code, final String method, final String type, final String id, final String json) {
        // The id doubles as the status-line message.
        return getResult(code, id, method, getUri(type, id), json);
    }

    private String notFound(final String method, final String type, final String id) {
        final String message = String.format("type: %s with id: %s not found", type, id);
        return error(406, message, method, getUri(type, id));
    }

    private String error(final int code, final String msg, final String method, final String uri) {
        // For example, this gives { "status": "error", "msg": "type: Circuit with id: 9 not found"
        // }.
        final String json = String.format("{ \"status\": \"error\", \"msg\": \"%s\" }", msg);
        return getResult(code, msg, method, uri, json);
    }

    private String getResult(final int code, final String msg, final String method, final String uri, final String json) {
        // For example, 200, "10000", "GET", "/telemator/circuits/10000" and a body give
        // "200\t10000\tGET\t/telemator/circuits/10000\n" followed by the body.
        return String.format("%d\t%s\t%s\t%s\n%s", code, msg, method, uri, json);
    }

    private String getId(final String type, final String json) {
        // The field name is the type twice, e.g. "Cable.Cable" for cables, and its value must be a
        // non-empty JSON string. A numeric "Circuit.Circuit": 20000 is not found, and the POST
        // gets 400.
        final Pattern pattern = Pattern.compile("\"" + type + "\\." + type + "\"\\s*:\\s*\"([^\"]+)\"");
        final Matcher matcher = pattern.matcher(json);
        // The first match in the text wins, wherever it sits in the body.
        return matcher.find() ? matcher.group(1) : null;
    }

    private String getUri(final String type, final String id) {
        final StringBuilder buf = new StringBuilder();
        buf.append("/telemator/").append(this.typeUri.get(type));
        // The id is appended decoded, not re-encoded, so id "a b" gives "/telemator/circuits/a b".
        if (id != null) {
            buf.append('/').append(id);
        }
        return buf.toString();
    }

    private String getInternalResource(final String type, final String id) {
        // Null when either the type or the id is unknown; ids are case-sensitive.
        if (this.resources.containsKey(type) && this.resources.get(type).containsKey(id)) {
            return this.resources.get(type).get(id);
        }
        return null;
    }

}
