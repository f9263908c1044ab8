/*
 * Serves the OpenAPI spec, the Swagger UI config and the Swagger UI files from class-path
 * resources under /apidocs/, and redirects /api/v1/swagger-ui.html to the UI's index page. handle
 * maps the request path to a resource with toResource and passes unrelated paths on by returning
 * false. It rejects methods other than GET and HEAD with 405, then picks the content type from the
 * file extension and loads the bytes through a per-handler cache. Missing resources and unknown
 * extensions end as 404, and the client-version placeholder in the chosen Windows or Unix spec is
 * replaced once, on first load.
 */
package com.jalvelio.agentservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ApiDocsHandler extends Handler.Abstract {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiDocsHandler.class);

    private static final String API_DOCS_PATH = "/api/v1/v3/api-docs";
    private static final String SWAGGER_CONFIG_PATH = "/api/v1/v3/api-docs/swagger-config";
    private static final String SWAGGER_UI_PREFIX = "/api/v1/swagger-ui/";
    private static final String SWAGGER_UI_REDIRECT_PATH = "/api/v1/swagger-ui.html";
    private static final String INDEX_HTML = "index.html";

    private static final String RESOURCE_ROOT = "/apidocs/";
    /**
     * A name must start with a letter or digit and contain only letters, digits, dots, underscores
     * and hyphens, so slashes and names that start with a dot do not match.
     */
    private static final Pattern SAFE_FILE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "html", "text/html;charset=utf-8",
            "js", "text/javascript;charset=utf-8",
            "css", "text/css;charset=utf-8",
            "png", "image/png",
            "json", "application/json",
            "txt", "text/plain;charset=utf-8");

    private final String clientVersion;
    private final String specResource;
    /**
     * Keyed by resource path, this map holds the loaded bytes for the life of the handler.
     */
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    ApiDocsHandler(String clientVersion, boolean windows) {
        this.clientVersion = clientVersion;
        this.specResource = RESOURCE_ROOT + (windows ? "openapi-windows.json" : "openapi-unix.json");
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        final String path = Request.getPathInContext(request);

        if (SWAGGER_UI_REDIRECT_PATH.equals(path)) {
            if (!checkMethod(request, response, callback)) {
                return true;
            }
            Response.sendRedirect(request, response, callback, HttpStatus.FOUND_302, SWAGGER_UI_PREFIX + INDEX_HTML, false);
            return true;
        }

        final String resource = toResource(path);
        if (resource == null) {
            // Returning false lets later handlers take the paths this handler does not serve.
            return false;
        }

        if (!checkMethod(request, response, callback)) {
            return true;
        }

        final String contentType;
        final byte[] body;
        try {
            // The content type is resolved before loading, so a resource with an unknown extension
            // ends as 404 without being read.
            contentType = contentType(resource);
            // If loadResource throws, computeIfAbsent stores nothing, so a missing resource is
            // looked up again on every request.
            body = cache.computeIfAbsent(resource, this::loadResource);
        } catch (MissingResourceException ex) {
            Response.writeError(request, response, callback, 404);
            return true;
        }

        response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
        // Forbids other pages from framing the served content.
        response.getHeaders().put("X-Frame-Options", "DENY");

        response.write(true, ByteBuffer.wrap(body), callback);
        return true;
    }

    private static boolean checkMethod(Request request, Response response, Callback callback) {
        final String method = request.getMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            // The error response is already written here, so the caller must return true and write
            // nothing more.
            Response.writeError(request, response, callback, 405);
            return false;
        }
        return true;
    }

    private String toResource(String path) {
        if (API_DOCS_PATH.equals(path)) {
            return specResource;
        }
        if (SWAGGER_CONFIG_PATH.equals(path)) {
            return RESOURCE_ROOT + "swagger-config.json";
        }
        if (path.startsWith(SWAGGER_UI_PREFIX)) {
            String name = path.substring(SWAGGER_UI_PREFIX.length());
            // A request for /api/v1/swagger-ui/ itself is served index.html.
            if (name.isEmpty()) {
                name = INDEX_HTML;
            }
            if (!SAFE_FILE_NAME.matcher(name).matches()) {
                // A rejected name maps to a path with no extension. contentType then finds no type
                // for it and the request ends as 404; /api/v1/swagger-ui/..x takes this route.
                return RESOURCE_ROOT + "swagger-ui/does-not-exist";
            }
            return RESOURCE_ROOT + "swagger-ui/" + name;
        }
        return null;
    }

    private byte[] loadResource(String resource) {
        try (InputStream in = ApiDocsHandler.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new MissingResourceException();
            }
            byte[] bytes = in.readAllBytes();
            // Only the spec is rewritten; every other file is served byte for byte.
            if (resource.equals(specResource)) {
                String spec = new String(bytes, StandardCharsets.UTF_8).replace("__CLIENT_VERSION__", clientVersion);
                bytes = spec.getBytes(StandardCharsets.UTF_8);
            }
            return bytes;
        } catch (IOException ex) {
            LOGGER.error("Failed to read embedded resource {}", resource, ex);
            throw new MissingResourceException();
        }
    }

    private String contentType(String resource) {
        // With no dot, lastIndexOf gives -1 and the whole path is taken as the extension, which
        // matches no entry. For /apidocs/swagger-ui/app.js the extension is js.
        final String extension = resource.substring(resource.lastIndexOf('.') + 1);
        final String contentType = CONTENT_TYPES.get(extension);
        if (contentType == null) {
            throw new MissingResourceException();
        }
        return contentType;
    }

    /**
     * Internal signal that handle turns into a 404 response.
     */
    private static final class MissingResourceException extends RuntimeException {
    }
}
