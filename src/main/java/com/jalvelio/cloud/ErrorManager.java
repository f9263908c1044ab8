/*
 * Turns transport failures and HTTP error responses into the StoragePlatformException hierarchy.
 * Interrupts, timeouts and send failures from Jetty are wrapped with their request. Connection,
 * proxy and expired-certificate failures get localised messages from the string resource. Error
 * statuses are resolved in one of three ways: from a JSON ErrorList body, by the specific mapping
 * for 401 and 423, or as an unknown exception that carries the reason and body.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;
import java.security.cert.CertificateExpiredException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.HttpResponseException;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpStatus;

public class ErrorManager {
    private final StringResource strRes;
    private final ObjectMapper objectMapper;

    /**
     * The string resource is required. The object mapper is not checked here and is only used to
     * parse ErrorList bodies for 400, 403 and 503.
     */
    public ErrorManager(@Nonnull StringResource strRes, ObjectMapper objectMapper) {
        Preconditions.checkNotNull(strRes, "strRes");
        this.strRes = strRes;
        this.objectMapper = objectMapper;
    }

    /**
     * For internal use.
     */
    StoragePlatformRequestInterruptedException handleRequestInterrupted(Request request, InterruptedException e) {
        return new StoragePlatformRequestInterruptedException(request, e);
    }

    /**
     * For internal use.
     */
    StoragePlatformRequestInterruptedException handleRequestInterrupted(Request request, InterruptedIOException e) {
        // An exception that is already the interrupted type is returned unchanged, so it is not
        // wrapped twice.
        if(e instanceof StoragePlatformRequestInterruptedException) {
            return (StoragePlatformRequestInterruptedException) e;
        }
        return new StoragePlatformRequestInterruptedException(request, e);
    }

    /**
     * For internal use.
     */
    StoragePlatformRequestFailedException handleRequestTimeout(Request request, TimeoutException e) {
        return new StoragePlatformRequestFailedException(request, e);
    }

    /**
     * For internal use.
     */
    StoragePlatformRequestFailedException handleRequestException(Request request, ExecutionException e) {
        Throwable cause = e.getCause();
        // Unresolved host, refused connection and premature end of stream all become one "cannot
        // connect" message naming the host and port. The original cause is attached as suppressed,
        // not as the cause.
        if(cause instanceof UnresolvedAddressException || cause instanceof ConnectException || cause instanceof EOFException) {
            StoragePlatformRequestFailedException exception = new StoragePlatformRequestFailedException(request, MessageFormat.format(strRes.getString("cannot.connect.to.storage.platform.0.1"), request.getHost(), request.getPort()));
            exception.addSuppressed(cause);
            return exception;
        }
        if(cause instanceof HttpResponseException) {
            int status = ((HttpResponseException) cause).getResponse().getStatus();
            // A 407 that arrives as an HttpResponseException is reported as a proxy authentication
            // problem. Other statuses fall through to the checks below.
            if(HttpStatus.PROXY_AUTHENTICATION_REQUIRED_407 == status) {
                StoragePlatformRequestFailedException exception = new StoragePlatformRequestFailedException(request, strRes.getString("proxy.server.requires.authentication"));
                exception.addSuppressed(cause);
                return exception;
            }
        }
        // The root cause is searched through the whole chain, so an expired certificate is found
        // even when it is wrapped in several layers.
        Throwable rootCause = Throwables.getRootCause(e);
        if(rootCause instanceof CertificateExpiredException) {
            String message = rootCause.getMessage();
            String notAfter = "NotAfter:";
            // Drops the "NotAfter:" prefix from the certificate message, so "NotAfter: X" becomes
            // " X" with its leading space kept. The text then fills the third placeholder of the
            // expired-certificate message.
            if(message.startsWith(notAfter)) {
                message = message.substring(notAfter.length());
            }
            StoragePlatformRequestFailedException exception = new StoragePlatformRequestFailedException(request, MessageFormat.format(strRes.getString("the.certificate.on.storage.platform.0.1.expired.on.2"), request.getHost(), request.getPort(), message));
            // The direct cause, not the root certificate exception, is the one attached as
            // suppressed.
            exception.addSuppressed(cause);
            return exception;
        }
        // Any other failure wraps the whole ExecutionException.
        return new StoragePlatformRequestFailedException(request, e);
    }

    /**
     * For internal use.
     */
    StoragePlatformException resolve(int status, ErrorList errorList) {
        Preconditions.checkNotNull(errorList, "errorList");
        // The list must hold at least one error.
        Preconditions.checkArgument(errorList.getErrors().size() > 0, "no errorList");
        StoragePlatformException exception = null;
        // The first error becomes the returned exception, and each later one is added to it as
        // suppressed. For example, codes 5 then 9 give a WrongPasswordException with a
        // GroupNotFoundException suppressed.
        for(ErrorList.Error error : errorList.getErrors()) {
            StoragePlatformException ex = resolveError(status, null, error);
            if(exception == null) {
                exception = ex;
                continue;
            }
            exception.addSuppressed(ex);
        }
        if(exception == null) {
            throw new NullPointerException("exception");
        }
        return exception;
    }

    /**
     * For internal use.
     */
    StoragePlatformException resolve(int status, ContentResponse response) throws IOException {
        // Only non-success statuses may be passed in.
        Preconditions.checkArgument(!HttpStatus.isSuccess(status));
        // For 400, 403 and 503 a non-empty body is parsed as a JSON ErrorList. An empty body falls
        // back to the reason phrase alone.
        if(status == HttpStatus.BAD_REQUEST_400 || status == HttpStatus.FORBIDDEN_403 || status == HttpStatus.SERVICE_UNAVAILABLE_503) {
            byte[] content = response.getContent();
            if(content.length == 0) {
                return resolve(status, response.getReason(), null);
            }
            ErrorList errorList = objectMapper.readValue(content, ErrorList.class);
            return resolve(status, errorList);
        }
        // For every other status, the raw body text goes along with the reason.
        return resolve(status, response.getReason(), response.getContentAsString());
    }

    public StoragePlatformException resolve(int status, String reason, String contentAsString) {
        switch(status) {
            // For 401, the body text is used as the message unless it is null or empty, in which
            // case the reason phrase is used.
            case HttpStatus.UNAUTHORIZED_401: return new UnauthorizedException(status, MoreObjects.firstNonNull(Strings.emptyToNull(contentAsString), reason));
            // 423 builds its message from the string resource and ignores the reason and body.
            case HttpStatus.LOCKED_423: return new AccountLockedException(status, strRes);
        }
        // Any other status becomes an unknown exception that keeps the status, reason and body.
        return new UnknownStoragePlatformException(status, reason, contentAsString);
    }

    private StoragePlatformException resolveError(int status, String reason, ErrorList.Error error) {
        // Maps server error codes to exception types. Codes 39 and 40 share one type. Codes 39, 40
        // and 41 take their message from the string resource instead of the server's message.
        switch(error.getCode()) {
            case 1: return new AccountAlreadyExistsException(status, error.getCode(), error.getMessage());
            case 2: return new GroupLicenceLimitReachedException(status, error.getCode(), error.getMessage());
            case 3: return new TooManyAccountsException(status, error.getCode(), error.getMessage());
            case 5: return new WrongPasswordException(status, error.getCode(), error.getMessage());
            case 9: return new GroupNotFoundException(status, error.getCode(), error.getMessage());
            case 10: return new IncorrectGroupKeyException(status, error.getCode(), error.getMessage());
            case 12: return new StorageServerNotAvailableException(status, error.getCode(), error.getMessage());
            case 13: return new IncorrectAccountKeyException(status, error.getCode(), error.getMessage());
            case 14: return new AccountDisabledException(status, error.getCode(), error.getMessage());
            case 19: return new NoSpaceInGroupException(status, error.getCode(), error.getMessage());
            case 20: return new StoragePlatformLicenceExpiredException(status, error.getCode(), error.getMessage());
            case 28: return new NoSpaceOnServerException(status, error.getCode(), error.getMessage());
            case 31: return new PluginLicenceLimitReachedException(status, error.getCode(), error.getMessage());
            case 33: return new SlaveAccountServerException(status, error.getCode(), error.getMessage());
            case 35: return new NoOnlineStorageServerException(status, error.getCode(), error.getMessage());
            case 38: return new InvalidParameterException(status, error.getCode(), error.getMessage());
            case 39: case 40: return new GenerationMismatchException(status, error.getCode(), strRes);
            case 41: return new BackupNotAllowedNotHomeServerException(status, error.getCode(), strRes);
        }
        // Unmapped codes keep the status, code, reason and server message. When called from
        // resolve(int, ErrorList), the reason is always null.
        return new UnknownStoragePlatformException(status, error.getCode(), reason, error.getMessage());
    }
}
