/*
 * A Bean Validation constraint paired with its validator. The provider calls initialize once with
 * the annotation, then isValid for each value. isValid checks the string against the default file
 * system's rules, so "/data" is absolute on Unix-like hosts but not on Windows, where it needs a
 * drive such as "C:\data".
 */
package com.jalvelio.validation.constraints;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The annotated string must be an absolute path of this host; null passes only with
 * {@code allowNull}.
 */
@Documented
@Constraint(validatedBy = AbsolutePath.Validator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface AbsolutePath {

    String message() default "must be an absolute path";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    boolean allowNull() default false;

    class Validator implements ConstraintValidator<AbsolutePath, String> {
        /**
         * Copied from the annotation in initialize and read by isValid, so initialize must run
         * before any validation.
         */
        private boolean allowNull;

        @Override
        public void initialize(AbsolutePath annotation) {
            this.allowNull = annotation.allowNull();
        }

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            if (value == null) {
                return allowNull;
            }
            try {
                // Relative text such as "backups" parses but is not absolute, so it fails.
                return Paths.get(value).isAbsolute();
            } catch (InvalidPathException ex) {
                // Text the file system cannot parse as a path, such as one holding a NUL
                // character, counts as invalid rather than escaping as an exception.
                return false;
            }
        }
    }
}
