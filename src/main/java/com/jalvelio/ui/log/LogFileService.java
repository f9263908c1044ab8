/*
 * Talks to a REST backend whose base URI comes from RestEndPoint: it lists logs, fetches one log's
 * metadata by a Base64-encoded filename, reads a byte range of a log's content, and queues, polls,
 * fetches and cancels a summary task. Each method builds an absolute URL by prefixing the base URI
 * to a path template, and RestTemplate fills the template's placeholders from a variable map.
 * Failures surface in three ways: content wraps REST failures in its own checked exception, get
 * turns client errors into an empty Optional, and the remaining methods let RestClientException
 * propagate to the caller.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.log.UserLogCommon;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
class LogFileService {

  private static final Logger LOGGER = LoggerFactory.getLogger(LogFileService.class);

  /**
   * Charset used to turn filenames into bytes before Base64 encoding; it is whatever
   * UserLogCommon.DEFAULT_CHARSET holds.
   */
  private static final Charset UTF_8 = UserLogCommon.DEFAULT_CHARSET;

  private static final String LOG_LIST_ENDPOINT = "/log";
  private static final String LOG_INFO_ENDPOINT = "/log/{logId}";
  /**
   * Both placeholders are expanded by RestTemplate from the map built in content, so the map keys
   * must match these names exactly.
   */
  private static final String LOG_CONTENT_ENDPOINT = "/log/{logId}/content/{contentType}";
  private static final String LOG_SUMMARY_ENDPOINT = "/log/{logId}/summary";

  private static final String TASK_STATUS_ENDPOINT = "/tasks/{taskId}";
  private static final String TASK_CANCEL_ENDPOINT = "/tasks/{taskId}/cancel";
  private static final String TASK_RESULT_ENDPOINT = "/tasks/{taskId}/result";

  private final RestEndPoint restEndPoint;
  private final RestTemplate restTemplate;

  private final Base64.Encoder encoder;

  LogFileService(RestEndPoint restEndPoint, RestTemplate restTemplate) {
    this.restEndPoint = restEndPoint;
    this.restTemplate = restTemplate;
    this.encoder = Base64.getEncoder();
  }

  /**
   * Builds a single-entry map for RestTemplate's URI template expansion, where the key names the
   * placeholder in the path.
   */
  private Map<String, String> variable(String key, String value) {
    Map<String, String> variables = new HashMap<>();
    variables.put(key, value);
    return variables;
  }

  /**
   * Standard Base64 with padding, so for example "ab" becomes "YWI=".
   */
  private String encode(String s) {
    return encoder.encodeToString(s.getBytes(UTF_8));
  }

  /**
   * Plain concatenation with no slash handling, so the base URI must not end with a slash because
   * every path constant already starts with one.
   */
  private String url(String format) {
    return this.restEndPoint.getBaseUri() + format;
  }

  public byte[] content(UiLog log, long offset, int size) throws LogFileContentRequestFailedException {
    // A zero-length read returns at once without any request.
    if (size == 0) {
      return new byte[0];
    }
    // Guava's ImmutableMap rejects null values, so the log must have a non-null id and type.
    final Map<String, ?> variables = ImmutableMap.of("logId", log.getId(), "contentType", log.getType());

    final HttpHeaders headers = new HttpHeaders();
    // The header value has no unit prefix; for example, offset 100 and size 50 give "100-150",
    // computed in long.
    headers.add("Range", String.format("%d-%d", offset, offset + size));

    final HttpEntity<byte[]> entity = new HttpEntity<>(null, headers);
    try {
      final ResponseEntity<byte[]> response = restTemplate.exchange(url(LOG_CONTENT_ENDPOINT), HttpMethod.GET, entity,
          byte[].class,
          variables);

      return response.getBody();
    } catch (RestClientException ex) {
      // Wraps the failure so callers such as SmallLogViewer can take the REST exception back out
      // with getCause.
      throw new LogFileContentRequestFailedException(ex);
    }
  }

  String queueSummaryTask(final Log log) throws RestClientException  {
    // POST with an empty body; the backend's response body is returned as a String.
    return restTemplate.postForObject(url(LOG_SUMMARY_ENDPOINT), null, String.class, variable("logId", log.getId()) );
  }

  TaskStatus getTaskStatus(final String taskId) throws RestClientException {
    return restTemplate.getForObject(url(TASK_STATUS_ENDPOINT), TaskStatus.class, variable("taskId", taskId) );
  }

  TaskResult getTaskResult(final String taskId) throws RestClientException {
    return restTemplate.getForObject(url(TASK_RESULT_ENDPOINT), TaskResult.class, variable("taskId", taskId) );
  }

  void cancelTask(final String taskId) throws RestClientException {
    // The response body is read and discarded.
    restTemplate.postForObject(url(TASK_CANCEL_ENDPOINT), null, String.class, variable("taskId", taskId) );
  }

  public List<Log> logs() {
    final Log[] logs = restTemplate.getForObject(url(LOG_LIST_ENDPOINT), Log[].class  );
    // The result is a fixed-size view over the array, so callers cannot add or remove entries.
    return Arrays.asList( logs );
  }

  public Optional<Log> get(final String filename) {
    final String fileId = encode(filename);
    try {
      final ResponseEntity<Log> re = restTemplate.getForEntity(url(LOG_INFO_ENDPOINT), Log.class, variable("logId", fileId) );
      // Only 200 yields a value; any other success code falls through to an empty result.
      if ( re.getStatusCode()== HttpStatus.OK) {
        return Optional.of(re.getBody());
      }
    }  catch  (HttpClientErrorException e) {
      // Only 4xx errors are caught here; server errors and I/O failures still propagate.
      LOGGER.error(e.getMessage(),e);
      // ignore..error result eventually leading to returning an Optional.empty()
    }
    return Optional.empty();
  }
}
