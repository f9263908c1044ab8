/*
 * Declares a constraint for string fields and parameters; the provider runs the nested Validator
 * on each annotated value and reports the message when it returns false.
 */
package com.jalvelio.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The annotated string must be present and hold more than white space.
 */
@Documented
@Constraint(validatedBy = ValueNotEmpty.Validator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValueNotEmpty {

    String message() default "must not be empty";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<ValueNotEmpty, String> {
        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            // trim strips characters up to U+0020, so "  " and "\t\n" fail while " a " passes; the
            // null test comes first so trim is never called on null.
            return value != null && !value.trim().isEmpty();
        }
    }
}
