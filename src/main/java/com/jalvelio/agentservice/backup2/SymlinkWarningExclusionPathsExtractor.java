/*
 * Turns the symlink-warning exclusions setting into tree paths. extractExclusions splits the
 * comma-separated value and expands each entry against the known user profiles, so one entry can
 * yield several paths. It then parses each result; entries that fail to parse are logged and
 * dropped, and the rest of the setting is still used.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.agentservice.filtermodel.profile.UserProfileExpander;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.service.selectionmodel.UserProfile;
import com.jalvelio.util.text.StringUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SymlinkWarningExclusionPathsExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(SymlinkWarningExclusionPathsExtractor.class);

    private final StringResource stringResource;
    private final TreePathFactory treePathFactory;
    private final List<UserProfile> userProfiles;

    SymlinkWarningExclusionPathsExtractor(StringResource stringResource, TreePathFactory treePathFactory,
                                          List<UserProfile> userProfiles) {
        this.stringResource = stringResource;
        this.treePathFactory = treePathFactory;
        this.userProfiles = userProfiles;
    }

    /**
     * The setting must not be null, since it is trimmed before any check; a blank setting yields
     * an empty list.
     */
    List<TreePath> extractExclusions(String setting) {
        return extractPathsFromSymlinkWarningSetting(setting)
                .stream()
                .flatMap(this::expandIfUserProfilePaths)
                .map(this::toTreePath)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    private List<String> extractPathsFromSymlinkWarningSetting(String setting) {
        // Trimming first and then dropping the trailing comma means a value such as "a,b, " is
        // parsed as "a,b".
        String safeCsv = StringUtils.trimTrailingComma(setting.trim());

        // An empty string skips parseCsv entirely and returns an immutable empty list.
        return !safeCsv.isEmpty() ? Lists.newArrayList(StringUtils.parseCsv(safeCsv)) : Collections.emptyList();
    }

    private Stream<String> expandIfUserProfilePaths(String settingPath) {
        // A new expander and profile stream are made for each path, because a stream can be
        // consumed only once.
        return UserProfileExpander.forProfileImagePaths(userProfiles.stream()).expandAsStream(settingPath);
    }

    private Optional<TreePath> toTreePath(String path) {
        // Any exception from parsing is caught, so one entry that throws does not stop the others
        // from being used.
        try {
            return Optional.of(treePathFactory.parse(path));
        } catch (Exception ex) {
            LOGGER.warn(stringResource.format("could.not.parse.path.in.setting.symlink.warning.exclusions", path), ex);
            return Optional.empty();
        }
    }
}
