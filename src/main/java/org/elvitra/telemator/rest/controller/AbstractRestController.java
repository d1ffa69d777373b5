/*
 * Base for the Telemator REST controllers, turning a servlet request into one TelematorService
 * call. The execute overloads copy the allowed headers into the content map, rebuild the request
 * path with its query string, and pass the HTTP method, URI and content to the service. When the
 * id encoding header is "base64url", the id segment after the prefix is decoded and re-encoded.
 * buildUri then encodes the result message, which holds the new id, into a Location URI.
 */
package org.elvitra.telemator.rest.controller;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.elvitra.telemator.core.services.TelematorResult;
import org.elvitra.telemator.core.services.TelematorService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class AbstractRestController {

    // Open API headers to look for
    public static final String[] OPEN_API_HEADERS = new String[] {
            // Request ID
            "X-Request-Id",
            "Source-System",
            "Source-User",
            // date of the request
            "date",
            // The target host
            "Host",
            "Origin" };

    /**
     * When this header equals "base64url" (any case), ids are read from request paths as Base64
     * URL and written into built URIs the same way; otherwise built ids are only URL-encoded.
     */
    public static final String TELEREST_ID_ENCODING = "TeleRestIDEncoding";

    /**
     * Key in the content map that receives the filtered headers; execute overwrites any entry the
     * caller already put under it.
     */
    protected static final String HTTP_HEADERS = "http-headers";
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    @Autowired
    private TelematorService service;

    protected TelematorResult execute(final HttpServletRequest request) {
        // The map must be mutable because the four-argument execute adds the header entry to it.
        final Map<String, Object> content = new HashMap<>();
        return execute(request, content);
    }

    protected TelematorResult execute(final HttpServletRequest request, final String prefix) {
        final Map<String, Object> content = new HashMap<>();
        return execute(request, prefix, content);
    }

    protected TelematorResult execute(final HttpServletRequest request, final Map<String, Object> content) {
        // A null prefix makes the whole servlet path the Telemator URI, and with base64url its
        // first segment is taken as the id.
        return execute(request, null, content);
    }

    protected TelematorResult execute(final HttpServletRequest request, final String prefix,
            final Map<String, Object> content) {
        // This changes the caller's map, so a controller's request body map reaches the service
        // with an extra "http-headers" entry.
        content.put(HTTP_HEADERS, getHeaders(request, OPEN_API_HEADERS));
        final String uri = getRequestURI(request, prefix, true);

        return execute(request.getMethod(), uri, content);
    }

    protected TelematorResult execute(final String method, final String uri, final Map<String, Object> content) {
        return service.execute(method, uri, content);
    }

    /**
     * Build URI
     * @param builder the URI builder
     * @param request the request
     * @param result the result whose message is the id
     * @param path the path template
     * @return URI, or null if it could not be built
     */
    protected URI buildUri(final UriComponentsBuilder builder, final HttpServletRequest request,
            final TelematorResult result, final String path) {
        try {
            String encoded;
            // The id comes from the result message; base64url encodes its UTF-8 bytes, and
            // otherwise an id such as "a/b" becomes "a%2Fb".
            if ("base64url".equalsIgnoreCase(request.getHeader(TELEREST_ID_ENCODING))) {
                encoded = Base64.getUrlEncoder().encodeToString(result.getMessage().getBytes(StandardCharsets.UTF_8));
            } else {
                encoded = URLEncoder.encode(result.getMessage(), "UTF-8");
            }
            // The encoded id fills the single template variable, as in "/telemator/cables/{id}".
            final String uri = builder.path(path).buildAndExpand(encoded).toString();
            return new URI(uri);
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            LOG.warn("Could not build URI for id: '{}'", result.getMessage());
            // A null return leaves the caller to set a null Location.
            return null;
        }
    }

    protected String getRequestURI(final HttpServletRequest request, final boolean includeQuery) {
        return getRequestURI(request, null, includeQuery);
    }

    private String getRequestURI(final HttpServletRequest request, final String prefix, final boolean includeQuery) {
        final String path = getOriginatingServletPath(request, prefix);
        final StringBuilder uri = new StringBuilder(path);
        // The query string is appended exactly as received, without decoding.
        if (includeQuery && request.getQueryString() != null) {
            uri.append('?').append(request.getQueryString());
        }
        return uri.toString();
    }

    /**
     * Returns the servlet path. When the id encoding header is "base64url", the segment after the prefix is
     * decoded from Base64 URL and URL-encoded instead.
     * @param request HTTP request
     * @param prefix prefix segment
     * @return The servlet path
     */
    private String getOriginatingServletPath(final HttpServletRequest request, final String prefix) {
        // This check runs only when assertions are enabled.
        assert prefix == null || (prefix.length() > 0 && prefix.charAt(prefix.length() - 1) != '/') : "Prefix should "
                + "not end with a '/'";

        // The context path is removed, so "/app/telemator/cables/x" with context "/app" gives
        // "/telemator/cables/x".
        final String servletPath = request.getRequestURI().substring(request.getContextPath().length());
        // A path equal to the prefix has no id segment, so it is not rewritten; a null prefix
        // never matches here.
        if (!servletPath.equalsIgnoreCase(prefix)
                && "base64url".equalsIgnoreCase(request.getHeader(TELEREST_ID_ENCODING))) {
            // Example: prefix "/telemator/cables" and path "/telemator/cables/ID/items" give pos1
            // 18 after the slash, and pos2 is the index of the next '/'.
            int pos1 = prefix == null ? 0 : prefix.length();
            if (servletPath.length() > pos1 && servletPath.charAt(pos1) == '/') {
                pos1++;
            }
            int pos2 = servletPath.length();
            if (pos2 > pos1) {
                // If no further '/' exists, indexOf gives -1 and the id runs to the end; if pos1
                // is at the end, pos2 stays there and the id is empty.
                pos2 = servletPath.indexOf('/', pos1);
            }
            final String pre = servletPath.substring(0, pos1);
            final String encodedPart = (pos2 == -1 ? servletPath.substring(pos1) : servletPath.substring(pos1, pos2));
            final String suf = pos2 == -1 ? "" : servletPath.substring(pos2);
            // Invalid Base64 makes the decoder throw IllegalArgumentException, which is not caught
            // here.
            final String id = new String(Base64.getUrlDecoder().decode(encodedPart), StandardCharsets.UTF_8);
            try {
                // URL-encoding keeps characters such as '/' in the decoded id from adding path
                // segments.
                return pre + URLEncoder.encode(id, "UTF-8") + suf;
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        return servletPath;
    }

    protected MultiValueMap<String, Object> getHeaders(final HttpServletRequest request,
            final String... includedHeaders) {
        // A linked map keeps headers in request order and stores each value of a repeated header.
        final var headers = new LinkedMultiValueMap<String, Object>();
        final var headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            final var headerName = headerNames.nextElement();
            // An empty filter keeps every header; names match case-insensitively but keep the
            // request's spelling.
            if (includedHeaders.length == 0 || Arrays.stream(includedHeaders).anyMatch(headerName::equalsIgnoreCase)) {
                final var values = request.getHeaders(headerName);
                while (values.hasMoreElements()) {
                    headers.add(headerName, values.nextElement());
                }
            }
        }
        return headers;
    }

}
