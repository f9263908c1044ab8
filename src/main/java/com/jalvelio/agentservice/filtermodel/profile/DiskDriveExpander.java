/*
 * Supplies a RegexExpander keyed on a case-insensitive %Drives% token that must open the entry,
 * fed with local drive letters as strings, plus a static check for whether an entry still holds
 * that token.
 */
package com.jalvelio.agentservice.filtermodel.profile;

import com.jalvelio.scan.DriveLetter;
import com.talrotro.shared.util.RegexExpander;

import java.util.regex.Pattern;
import java.util.stream.Stream;

public class DiskDriveExpander
    extends RegexExpander {
    public static final Pattern PATTERN = Pattern.compile("^(?i)%Drives%");

    private DiskDriveExpander(final Stream<String> expansionSequence) {
        super(PATTERN, expansionSequence);
    }

    public static DiskDriveExpander forDriveLetters(final Stream<DriveLetter> expansionSequence) {
        return new DiskDriveExpander(expansionSequence.map(DriveLetter::toString));
    }

    public static boolean wouldExpand(final String entry) {
        return PATTERN.matcher(entry).find();
    }
}
