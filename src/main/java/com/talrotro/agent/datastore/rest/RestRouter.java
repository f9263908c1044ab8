/*
 * Routes each controller by reading its RestController path and registering one spark route per
 * RequestMapping method, at the base path followed by the mapping path. Every route sets a JSON
 * content type, binds arguments through arguments, invokes the method reflectively and writes a
 * non-null result as Gson JSON, a null one as an empty body. After all controllers, a single
 * exception handler answers any uncaught Exception with status 500 and an ErrorModel.
 */
package com.talrotro.agent.datastore.rest;

import com.google.gson.Gson;
import com.talrotro.agent.datastore.rest.models.ErrorModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.RouteImpl;
import spark.Service;
import spark.route.HttpMethod;

/**
 * Puts the {@link RequestMapping} methods of {@link RestController} objects onto a spark service.
 * Parameters are bound by their annotations (or are the request and response); results and
 * failures are answered in JSON.
 */
public final class RestRouter {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestRouter.class);

    private RestRouter() {
    }

    public static void route(Service service, Gson gson, Object... controllers) {
        for (Object controller : controllers) {
            // Every controller must carry RestController; without it getAnnotation returns null
            // and this call throws.
            String basePath = controller.getClass().getAnnotation(RestController.class).path();
            for (Method method : controller.getClass().getMethods()) {
                RequestMapping mapping = method.getAnnotation(RequestMapping.class);
                if (mapping != null) {
                    // Spark's HttpMethod constants are lowercase, so POST is looked up as post.
                    service.addRoute(HttpMethod.valueOf(mapping.method().name().toLowerCase(Locale.ROOT)),
                            RouteImpl.create(basePath + mapping.path(), (request, response) -> {
                                response.type("application/json");
                                Object result = method.invoke(controller, arguments(method, request, response, gson));
                                return result == null ? "" : gson.toJson(result);
                            }));
                }
            }
        }
        service.exception(Exception.class, (ex, request, response) -> {
            // Method.invoke wraps a controller's exception in InvocationTargetException, so its
            // cause is logged and reported.
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            LOGGER.error("Request {} {} failed", request.requestMethod(), request.pathInfo(), cause);
            response.status(500);
            response.type("application/json");
            // String.valueOf turns a null message into the text null.
            response.body(gson.toJson(new ErrorModel(String.valueOf(cause.getMessage()))));
        });
    }

    private static Object[] arguments(Method method, Request request, Response response, Gson gson) {
        Parameter[] parameters = method.getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            PathVariable pathVariable = parameters[i].getAnnotation(PathVariable.class);
            if (pathVariable != null) {
                arguments[i] = request.params(pathVariable.name());
            } else if (parameters[i].isAnnotationPresent(RequestBody.class)) {
                arguments[i] = gson.fromJson(request.body(), parameters[i].getParameterizedType());
            } else {
                // Any other parameter gets the response unless its type is exactly Request.
                arguments[i] = parameters[i].getType() == Request.class ? request : response;
            }
        }
        return arguments;
    }
}
