package com.jalvelio.dto.validation;

import javax.validation.ConstraintValidatorContext;

/**
 * Thrown inside a list validator when one entry breaks the constraint; its message becomes the
 * constraint violation reported for the list.
 */
class ConstraintValidationException extends Exception {

    ConstraintValidationException(String message) {
        super(message);
    }

    /** Replaces the constraint's default violation with this exception's message. */
    void setViolationOnContext(ConstraintValidatorContext context) {
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(getMessage()).addConstraintViolation();
    }
}
