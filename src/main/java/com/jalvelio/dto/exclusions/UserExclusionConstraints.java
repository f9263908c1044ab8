package com.jalvelio.dto.exclusions;

import com.jalvelio.dto.validation.FileListEntryValidator;
import com.jalvelio.dto.validation.FolderListEntryValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The constraints on the entries of the user's exclusion lists.
 */
public interface UserExclusionConstraints {

    /** Every entry must be a legal, non-empty file filter specification. */
    @Documented
    @Constraint(validatedBy = FileListEntryValidator.class)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    @interface ValidFileList {
        String message() default "invalid file exclusion";

        Class<?>[] groups() default {};

        Class<? extends Payload>[] payload() default {};
    }

    /** Every entry must be a non-empty folder with legal characters. */
    @Documented
    @Constraint(validatedBy = FolderListEntryValidator.class)
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    @interface ValidFolderList {
        String message() default "invalid folder exclusion";

        Class<?>[] groups() default {};

        Class<? extends Payload>[] payload() default {};
    }
}
