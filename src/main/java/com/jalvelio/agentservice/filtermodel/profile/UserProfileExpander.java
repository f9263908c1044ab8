/*
 * Supplies a RegexExpander keyed on a case-insensitive %UserProfile% token anywhere in an entry,
 * fed with paths after null or empty ones are dropped, plus a static check for whether an entry
 * still holds the token.
 */
package com.jalvelio.agentservice.filtermodel.profile;

import com.jalvelio.service.selectionmodel.UserProfile;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.talrotro.shared.util.RegexExpander;

import java.util.regex.Pattern;
import java.util.stream.Stream;

public class UserProfileExpander extends RegexExpander {
    public static final Pattern PATTERN = Pattern.compile("(?i)%UserProfile%");

    public UserProfileExpander(final Stream<String> expansionSequence) {
        super(PATTERN, expansionSequence.filter(Predicates.not(Strings::isNullOrEmpty)));
    }

    /**
     * Maps each profile to its image path; the constructor then drops null or empty paths.
     */
    public static UserProfileExpander forProfileImagePaths(final Stream<UserProfile> expansionSequence) {
        return new UserProfileExpander(expansionSequence.map(UserProfile::getProfileImagePath));
    }

    public static boolean wouldExpand(final String entry) {
        return PATTERN.matcher(entry).find();
    }
}
