/*
 * Turns exceptions thrown by Spring MVC controllers into ErrorInfo response bodies, each with a
 * type URL and a title taken from StringResource message keys. Validation failures and unreadable
 * bodies give 400, an unsupported media type gives 415 and a wrong HTTP method gives 405. Any
 * other exception reaches the catch-all handler, which reads its status and message keys from
 * @ResponseStatus or @RestResponseStatus on the exception class. Spring picks the most specific
 * matching handler, so the Exception handler runs only when none of the narrower ones match. Every
 * handler logs the exception before it builds the response.
 */
package com.jalvelio.validation;

import com.jalvelio.common.StringResource;
import com.jalvelio.validation.response.ErrorInfo;
import com.jalvelio.validation.response.FieldProperty;
import com.jalvelio.validation.response.FieldUnit;
import com.jalvelio.validation.response.InvalidParameter;
import com.jalvelio.validation.response.RestResponseStatus;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class RestErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestErrorHandler.class);

    /**
     * Resolves message keys into text, and every handler calls it, so it must be injected before
     * any request can fail.
     */
    @Autowired
    private StringResource stringResource;

    /**
     * Collects field and global validation errors into a 400 response
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseBody
    public ResponseEntity<ErrorInfo> processValidationError(MethodArgumentNotValidException ex) {
        LOGGER.error(ex.getMessage());
        List<FieldError> fieldErrors = ex.getBindingResult().getFieldErrors();
        List<ObjectError> globalErrors = ex.getBindingResult().getGlobalErrors();

        // The list is sized for both kinds of error, and field errors come before global ones in
        // the response.
        List<InvalidParameter> invalidParameters = new ArrayList<>(fieldErrors.size() + globalErrors.size());
        fieldErrors.forEach(fieldError -> invalidParameters
                .add(new InvalidParameter(fieldError.getField(), fieldError.getDefaultMessage())));

        // Global errors belong to no single field, so the object name stands in as the parameter
        // name.
        globalErrors.forEach(globalError -> invalidParameters
                .add(new InvalidParameter(globalError.getObjectName(), globalError.getDefaultMessage())));


        ErrorInfo errorInfo = ErrorInfo.builder()
                .type(buildErrorType("validation.type.invalid.params"))
                .title(stringResource.format("validation.title.invalid.params"))
                .invalidParams(invalidParameters)
                .build();
        return ResponseEntity.badRequest().body(errorInfo);
    }

    /**
     * Handle unsupported media type
     */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    @ResponseBody
    protected ResponseEntity<Object> processMediaTypeNotSupported(HttpMediaTypeNotSupportedException ex) {
        LOGGER.error(ex.getMessage());

        ErrorInfo errorInfo = ErrorInfo.builder()
                .type(buildErrorType("validation.type.invalid.mediatype"))
                .title(stringResource.format("validation.title.invalid.mediatype", ex.getContentType()))
                .build();
        return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE).body(errorInfo);
    }

    /**
     * Handle http method mismatch error
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    @ResponseBody
    protected ResponseEntity<Object> processRequestMethodNotSupported(HttpRequestMethodNotSupportedException ex) {
        LOGGER.error(ex.getMessage());
        ErrorInfo errorInfo = ErrorInfo.builder()
                .type(buildErrorType("validation.type.method.not.supported"))
                .title(ex.getMessage())
                .build();
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(errorInfo);
    }

    /**
     * Handles error when HTTP body is not readable
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseBody
    public ResponseEntity<ErrorInfo> processMessageError(HttpMessageNotReadableException ex) {
        LOGGER.error(ex.getMessage());
        List<FieldProperty> fieldProperties = new ArrayList<>();
        // Only a Jackson mapping failure carries a JSON path to report, so any other cause leaves
        // the property list empty.
        if (ex.getCause() instanceof JsonMappingException) {
            JsonMappingException invalidMapping = (JsonMappingException) ex.getCause();
            List<JsonMappingException.Reference> referencePaths = invalidMapping.getPath();
            for (JsonMappingException.Reference reference : referencePaths) {
                // Array steps in the path have no field name and are skipped; a failure at
                // items[2].price yields properties for "items" and "price" only.
                if (reference.getFieldName() != null) {
                    fieldProperties.add(new FieldProperty(reference.getFieldName(), FieldUnit.FIELD,
                            stringResource.format("validation.message.not.readable.field")));
                }
            }
        }
        ErrorInfo errorInfo = ErrorInfo.builder()
                .type(buildErrorType("validation.type.message.not.readable"))
                .title(stringResource.format("validation.title.message.not.readable"))
                .properties(fieldProperties)
                .build();
        return ResponseEntity.badRequest().body(errorInfo);
    }


    /**
     * Annotations leave reason empty when none is set, so the exception message is used instead,
     * and the result is later looked up as a message key.
     */
    private String buildReasonFrom(Supplier<String> reasonSupplier, Exception x) {
        String reason = reasonSupplier.get();
        return reason.isEmpty() ? x.getMessage() : reason;
    }

    /**
     * Handles uncaught exceptions; the status comes from @ResponseStatus or @RestResponseStatus when present,
     * otherwise 500
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseEntity<ErrorInfo> processGeneralExceptionError(Exception ex) {
        // getMessage swaps in the generic title when the message is null or empty, and the stack
        // trace is logged with it.
        LOGGER.error(getMessage(ex), ex);

        ResponseStatus annotation = AnnotatedElementUtils.findMergedAnnotation(ex.getClass(), ResponseStatus.class);
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        // Without annotations the exception message itself is used as the reason key, so it is
        // later looked up in StringResource.
        String reasonKey = ex.getMessage();
        String titleKey = null;

        if (null != annotation) {
            status = annotation.value();
            reasonKey = buildReasonFrom(annotation::reason, ex);
        }

        RestResponseStatus restAnnotation = AnnotatedElementUtils.findMergedAnnotation(ex.getClass(),
                RestResponseStatus.class);
        // This check runs after @ResponseStatus, so when both annotations are present its status
        // and reason win.
        if (null != restAnnotation) {
            status = restAnnotation.value();
            reasonKey = buildReasonFrom(restAnnotation::reason, ex);
            // A title key is only ever set here; otherwise the title is the status reason phrase,
            // for example "Internal Server Error" for 500.
            titleKey = restAnnotation.title();
        }

        String title = null != titleKey ? stringResource.getString(titleKey) : status.getReasonPhrase();
        // The reason key is null only when the exception message is null and no annotation
        // supplied a reason, which gives an empty detail.
        String reason = null != reasonKey ? stringResource.getString(reasonKey) : "";

        ErrorInfo errorInfo = ErrorInfo.builder()
                .type(buildErrorType("validation.type.generic"))
                .title(title)
                .detail(reason)
                .build();

        return ResponseEntity.status(status).body(errorInfo);
    }


    private String getMessage(Exception ex) {
        String message = ex.getMessage();
        return Strings.isNullOrEmpty(message) ? stringResource.getString("validation.title.generic") : message;
    }

    /**
     * Builds the error type from the base URL and the given type key
     */
    private String buildErrorType(String typeKey) {
        // No separator is inserted, so the base URL text and the type text are joined exactly as
        // they are stored.
        return stringResource.format("validation.type.base.url") + stringResource.format(typeKey);
    }

}
