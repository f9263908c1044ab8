/*
 * Checks each entry of a file exclusion list as a constraint validator. An entry must be non-empty
 * and pass the host's character check. It must also split on commas and semicolons into non-empty
 * wildcard specs, each of which turns into a regular expression that compiles. isValid runs the
 * checks for each entry. Every helper reports a failure by throwing ConstraintValidationException,
 * which isValid catches to record the message on the validation context.
 */
package com.jalvelio.dto.validation;

import com.jalvelio.dto.exclusions.UserExclusionConstraints;

import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class implements the {@link ConstraintValidator} for the {@code UserExclusionConstraints.ValidFileList} constraint.
 */
@Component
public class FileListEntryValidator
        implements ConstraintValidator<UserExclusionConstraints.ValidFileList, List<String>> {

    private static final String DOT = "\\x2E"; // hex-escaped literal '.'
    private static final String SLASH = "/";

    /**
     * Host support used to check the characters of a file exclusion.
     */
    interface ExclusionHostInfo {
        /**
         * Validate the character set of an exclusion filter.
         *
         * @param exclusion the exclusion pattern on which the host specific legal characters will be enforced
         * @return {@code true} if all characters are within the legal character set for the current host
         */
        boolean allCharsInFileExclusionLegal(String exclusion);
    }

    /**
     * Injected through the constructor and used only by validateAllCharsLegal, so that is the only
     * check that is not static.
     */
    private final ExclusionHostInfo hostSupport;

    @Autowired
    public FileListEntryValidator(ExclusionHostInfo hostSupport) {
        this.hostSupport = hostSupport;
    }

    @Override
    public void initialize(UserExclusionConstraints.ValidFileList constraintAnnotation) {
        // Nothing to configure
    }

    @Override
    public boolean isValid(List<String> fileList, ConstraintValidatorContext context) {
        // An empty list is valid without checking anything. allMatch stops at the first failing
        // entry, so each call records at most one violation.
        return fileList.isEmpty() || fileList.stream()
                .allMatch(entry -> {
                    try {
                        // Emptiness is checked first because validateFileFilterSpecs reads the
                        // entry's last character, which would throw on an empty string.
                        validateNotEmpty(entry);
                        validateAllCharsLegal(entry);
                        validateFileFilterSpecs(entry);

                        return true;    // No throw, so no errors found
                    }
                    catch (ConstraintValidationException ex) {
                        // Puts the thrown message on the context before the entry is reported
                        // invalid.
                        ex.setViolationOnContext(context);

                        return false;
                    }
                });
    }

    private void validateAllCharsLegal(String entry) throws ConstraintValidationException {
        if (!hostSupport.allCharsInFileExclusionLegal(entry)) {
            throw new ConstraintValidationException("The filter specification contained invalid characters");
        }
    }

    private static void validateNotEmpty(String entry) throws ConstraintValidationException {
        if (entry.isEmpty()) {
            throw new ConstraintValidationException("The filter specification was empty");
        }
    }

    private static void validateFileFilterSpecs(String filter) throws ConstraintValidationException {
        // StringTokenizer silently skips an empty part between doubled separators, so such parts
        // are rejected here; e.g. "a.txt,,b.txt" fails.
        if (filter.contains(",,") || filter.contains(";;")) {
            throw new ConstraintValidationException("A Composite filter specification contained empty parts");
        }

        // The entry is non-empty here because isValid ran validateNotEmpty before this method.
        final char lastChar = filter.charAt(filter.length() - 1);

        if (lastChar == ',' || lastChar == ';') {
            throw new ConstraintValidationException("The filter specification was terminated with a separator");
        }

        // Splits on either separator without returning the separators; e.g. "a.txt; b*" yields
        // "a.txt" and " b*", which trim to "a.txt" and "b*".
        StringTokenizer filterspec = new StringTokenizer(filter, ";,", false);

        while (filterspec.hasMoreTokens()) {
            validateFileFilterSpecRegex(filterspec.nextToken().trim());
        }
    }

    /**
     * Characters outside the switch pass through unchanged, so regex metacharacters such as '[' or
     * '(' reach the compiler as written; e.g. "Logs\*.TMP" becomes "logs/.*\x2etmp".
     */
    private static String asRegexPattern(String fileSpec) {
        StringBuilder pattern = new StringBuilder(fileSpec.length() + 6);
        int i = 0;

        while (i < fileSpec.length()) {
            char c = fileSpec.charAt(i);
            switch (c) {
                case '\\':  // Both slash kinds become forward slashes
                case '/':
                    pattern.append(SLASH);
                    break;
                case '.':   // Literal dot, hex-escaped
                    pattern.append(DOT);
                    break;
                case '*':   // Zero to N wildcard character
                    pattern.append(".*");
                    break;
                case '?':   // Single specifier
                    pattern.append(".");
                    break;
                default:
                    pattern.append(c);
            }
            i++;
        }

        // Lowercasing also lowers the hex digits of the escaped dot, which regex syntax accepts in
        // either case.
        return pattern.toString().toLowerCase();    // The resulting pattern is lowercased
    }

    /**
     * A blank part becomes empty after trimming and fails here; e.g. the middle part of "a; ;b" is
     * rejected even though it has no doubled separator.
     */
    private static void validateFileFilterSpecRegex(String fileSpec) throws ConstraintValidationException {
        validateNotEmpty(fileSpec);

        /* Filenames "." or ".." shall be rejected */
        if (fileSpec.equals(".") || fileSpec.equals("..")) {
            throw new ConstraintValidationException("A filter specification shall not constitute '" + fileSpec + "'");
        }

        // The regex is only compiled to check its syntax, and the compiled pattern is discarded;
        // e.g. "[ab" fails because the bracket opens a class that is never closed.
        validateRegexPattern(asRegexPattern(fileSpec));
    }

    private static void validateRegexPattern(String regex) throws ConstraintValidationException {
        try {
            Pattern.compile(regex);
        }
        catch (PatternSyntaxException ex) {
            // The message shows the converted, lowercased regex rather than the entry as typed.
            throw new ConstraintValidationException(
                    "The resultant file filter specification '" + regex +
                            "' failed as regular expression: " + ex.getMessage());
        }
    }
}
