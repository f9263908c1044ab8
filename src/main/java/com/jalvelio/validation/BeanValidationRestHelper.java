package com.jalvelio.validation;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.core.Conventions;
import org.springframework.core.MethodParameter;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.MethodArgumentNotValidException;

/**
 * Validates a bean that a controller bound by hand, where {@code @Valid} cannot reach it, and fails
 * the way {@code @Valid} would: with a {@link MethodArgumentNotValidException}, which
 * {@link RestErrorHandler} turns into a 400 listing the invalid parameters.
 */
public final class BeanValidationRestHelper {

    private BeanValidationRestHelper() {
    }

    /**
     * @param controller     the class of the calling controller; the exception names the calling
     *                       method of this class
     * @param parameterIndex the index of the request parameter the bean came from
     */
    public static void validate(Validator validator, Class<?> controller, Object target, int parameterIndex)
            throws MethodArgumentNotValidException {
        BeanPropertyBindingResult errors = new BeanPropertyBindingResult(target, Conventions.getVariableName(target));
        validator.validate(target, errors);
        if (errors.hasErrors()) {
            throw new MethodArgumentNotValidException(new MethodParameter(callingMethod(controller, parameterIndex), parameterIndex), errors);
        }
    }

    private static Method callingMethod(Class<?> controller, int parameterIndex) {
        String name = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.filter(f -> f.getDeclaringClass() == controller).findFirst())
                .map(StackWalker.StackFrame::getMethodName)
                .orElse(null);
        return Arrays.stream(controller.getDeclaredMethods())
                .filter(m -> m.getParameterCount() > parameterIndex)
                .filter(m -> name == null || m.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no method of " + controller + " takes parameter " + parameterIndex));
    }
}
