/*
 * Declares a constraint for map fields and parameters; the provider runs the nested Validator on
 * each annotated value and reports the message when it returns false.
 */
package com.jalvelio.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The annotated map must be present and hold at least one entry.
 */
@Documented
@Constraint(validatedBy = MapNotEmpty.Validator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface MapNotEmpty {

    String message() default "must not be empty";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<MapNotEmpty, Map<?, ?>> {
        @Override
        public boolean isValid(Map<?, ?> value, ConstraintValidatorContext context) {
            // Null fails as well as an empty map, so no separate null check is needed; a map with
            // one entry passes even when that entry's value is null.
            return value != null && !value.isEmpty();
        }
    }
}
