package com.jalvelio.dto.validation;

import com.jalvelio.dto.exclusions.UserExclusionConstraints;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class implements the {@link ConstraintValidator} for the {@code UserExclusionConstraints.ValidFolderList} constraint.
 */
@Component
public class FolderListEntryValidator
        implements ConstraintValidator<UserExclusionConstraints.ValidFolderList, List<String>> {

    /**
     * Host support used to check the characters of a folder exclusion.
     */
    interface ExclusionHostInfo {
        /**
         * Validate the character set of an exclusion folder.
         *
         * @param exclusion the exclusion pattern on which the host specific legal characters will be enforced
         * @return {@code true} if all characters are within the legal character set for the current host
         */
        boolean allCharsInFolderExclusionLegal(String exclusion);
    }

    private final ExclusionHostInfo hostSupport;

    @Autowired
    public FolderListEntryValidator(ExclusionHostInfo hostSupport) {
        this.hostSupport = hostSupport;
    }

    @Override
    public void initialize(UserExclusionConstraints.ValidFolderList constraintAnnotation) {
        // Nothing to configure
    }

    @Override
    public boolean isValid(List<String> folderList, ConstraintValidatorContext context) {
        // An empty list is valid because allMatch on an empty stream is true. Checking stops at
        // the first bad entry, so at most one violation is set. Unlike file lists, entries are
        // neither split on separators nor checked as patterns.
        return folderList.stream()
                .allMatch(entry -> {
                    try {
                        validateNotEmpty(entry);
                        validateAllCharsLegal(entry);

                        return true;    // No throw, so no errors found
                    }
                    catch (ConstraintValidationException ex) {
                        // Records this entry's message as the violation. Returning false then ends
                        // allMatch.
                        ex.setViolationOnContext(context);

                        return false;
                    }
                });
    }

    private void validateAllCharsLegal(String entry) throws ConstraintValidationException {
        if (!hostSupport.allCharsInFolderExclusionLegal(entry)) {
            throw new ConstraintValidationException("The filter specification contained invalid characters");
        }
    }

    private static void validateNotEmpty(String entry) throws ConstraintValidationException {
        if (entry.isEmpty()) {
            throw new ConstraintValidationException("The filter specification was empty");
        }
    }
}
