package com.jalvelio.ui;

import com.jalvelio.ui.rest.RestEndPoint;

import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls the service's web API with paths relative to the end point's base URI, so callers need not
 * join the base themselves. Blocking: call it off the event dispatch thread.
 */
@Component
public class RestService {

    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    public RestService(RestTemplate restTemplate, RestEndPoint restEndPoint) {
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    private String url(String path) {
        return restEndPoint.getBaseUri() + (path.startsWith("/") ? path : "/" + path);
    }

    public <T> T postForObject(String path, Object request, Class<T> responseType, Object... uriVariables) {
        return restTemplate.postForObject(url(path), request, responseType, uriVariables);
    }

    public <T> ResponseEntity<T> exchange(String path, HttpMethod method, HttpEntity<?> requestEntity,
                                          Class<T> responseType, Map<String, ?> uriVariables) {
        return restTemplate.exchange(url(path), method, requestEntity, responseType, uriVariables);
    }
}
