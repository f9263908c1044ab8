/*
 * Turns the Windows system model into exclusions on the System layer of a selection model editor.
 * getExclusions builds a stream of raw exclusion strings from registry FilesNotToBackup values and
 * from each profile's temp directory, expands %UserProfile% once per profile, resolves environment
 * variables, optionally adds the dedup chunkstore, prefixes root-relative entries with every root,
 * and parses each into a spec, dropping those that fail. configure then maps each spec to either a
 * filtered node exclusion or a direct item and node exclusion. With no model supplied, only the
 * optional chunkstore entry remains.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WindowsSystemModelConfigurator implements SelectionModelConfigurator {
    /**
     * Queried inside prependRootsFunction for each root-relative pattern, so the root list is read
     * at exclusion time, not at construction.
     */
    private final Supplier<List<String>> roots;
    private final TreePathFactory treePathFactory;
    private final Optional<WindowsSystemModel> systemModelOptional;
    private final SpecialStringResolver specialStringResolver;
    private final StringResource stringResource;
    private final SettingsFacade settings;
    /**
     * Case-insensitive, so %USERPROFILE% and %userprofile% both match.
     */
    private static final Pattern USER_PROFILE_PATTERN = Pattern.compile("(?i)%UserProfile%");

    public interface SettingsFacade {
        /**
         * @return true if '\\System Volume Information\\Dedup\\Chunkstore' should be excluded from backup. Else return false
         */
        boolean isSystemVolumeInfoDedupChunkstoreExcluded();
    }

    WindowsSystemModelConfigurator(TreePathFactory treePathFactory,
                                   Supplier<List<String>> roots,
                                   Optional<WindowsSystemModel> systemModelOptional,
                                   SpecialStringResolver specialStringResolver,
                                   StringResource stringResource,
                                   SettingsFacade settings) {
        this.treePathFactory = treePathFactory;
        this.roots = roots;
        this.systemModelOptional = systemModelOptional;
        this.specialStringResolver = specialStringResolver;
        this.stringResource = stringResource;
        this.settings = settings;
    }

    /**
     * Non-special entries starting with a backslash are treated as relative to every root: with
     * roots C: and D:, \Temp\x becomes C:\Temp\x and D:\Temp\x. A null root yields null, which
     * parse turns into empty; null patterns vanish and everything else passes through once.
     */
    private final Function<String, Stream<String>> prependRootsFunction = new Function<String, Stream<String>>() {
        @Override
        public Stream<String> apply(String pattern) {
            if (pattern == null) {
                return Stream.empty();
            } else if (!SpecialPath.isSpecialPath(pattern) && pattern.startsWith("\\")) {
                return roots.get().stream().map(root -> root == null ? null : root + pattern);
            } else {
                return Stream.of(pattern);
            }
        }
    };

    private static String replaceUserProfile(String input, String profile) {
        Matcher matcher = USER_PROFILE_PATTERN.matcher(input);
        StringBuilder builder = new StringBuilder();
        int start = 0;
        while (matcher.find()) {
            builder.append(input, start, matcher.start());
            builder.append(profile);
            start = matcher.end();
        }
        // Appends the tail after the last match, or the whole input when nothing matched.
        builder.append(input.substring(start));
        return builder.toString();
    }

    private List<WindowsFilesNotToBackupSpec> getExclusions() {
        // An absent model is replaced by an empty one, so both source streams below are empty.
        WindowsSystemModel systemModel = systemModelOptional.orElse(new WindowsSystemModel());
        Function<String, Stream<String>> expandUserProfileFunction = new Function<String, Stream<String>>() {
            @Override
            public Stream<String> apply(String input) {
                if (input == null) {
                    return null;
                }

                Matcher matcher = USER_PROFILE_PATTERN.matcher(input);
                // Entries without the placeholder pass through unchanged; entries with it fan out
                // to one string per profile, so with no profiles they disappear entirely.
                if (!matcher.find()) {
                    return Stream.of(input);
                }

                return systemModel
                        .getProfileList()
                        .stream()
                        .map(u -> replaceUserProfile(input, u.getProfileImagePath()));
            }
        };
        // Special paths other than volume-GUID and global-root forms lose their prefix and are
        // then handled as ordinary paths.
        Function<String, String> invalidSpecialPathStripper = inputString -> {
            if (SpecialPath.isSpecialPath(inputString) &&
                    !SpecialPath.isVolumeGuidPath(inputString) &&
                    !SpecialPath.isGlobalRootPath(inputString)) {
                return inputString.substring(SpecialPath.getPrefix().length());
            }
            return inputString;
        };

        // Null and empty strings inside each registry value are dropped before prefix stripping.
        Stream<String> registryExcludes = systemModel.getRegistryExclusionList().stream()
                .flatMap(f -> f.getExclusions().stream())
                .filter(p -> !Strings.isNullOrEmpty(p))
                .map(invalidSpecialPathStripper);
        // Each temp path has %UserProfile% replaced with that profile's own image path and gets a
        // recursive wildcard suffix, so the whole temp tree is excluded.
        Stream<String> profileTempExcludes = systemModel.getProfileList().stream()
                .filter(u -> !Strings.isNullOrEmpty(u.getProfileTempPath()))
                .map(u -> replaceUserProfile(u.getProfileTempPath(), u.getProfileImagePath()))
                .map(invalidSpecialPathStripper)
                .map(this::pathToRegistryExclusionPath);

        Stream<String> filesNotToBackup = Stream.concat(registryExcludes, profileTempExcludes);

        // replace %UserProfile% with each profile image path
        Stream<String> userProfileExpanded = filesNotToBackup.flatMap(expandUserProfileFunction);

        // every entry is run through the template engine
        EnvironmentTemplateEngine environmentTemplateEngine = new EnvironmentTemplateEngine();
        // Runs after the %UserProfile% step, so that placeholder is already replaced before other
        // variables are resolved.
        Stream<String> environmentVariablesExpanded = userProfileExpanded.map(environmentTemplateEngine::resolve);

        // add the dedup chunkstore exclusion if configured
        Stream<String> rootsPrepended = addDedupChunkExclusions(environmentVariablesExpanded).flatMap(prependRootsFunction);

        // parse and remove skips
        return rootsPrepended
                .map(input -> WindowsFilesNotToBackupSpec.parse(input, specialStringResolver, stringResource))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * @param exclusionStream stream of previously computed exclusions
     * @return exclusion stream with "\\System Volume Information\\Dedup\\Chunkstore" added if the setting is enabled,
     * otherwise the given exclusion stream
     */
    private Stream<String> addDedupChunkExclusions(Stream<String> exclusionStream) {
        final String CHUNKSTORE_PATH = "\\System Volume Information\\Dedup\\Chunkstore";
        // The chunkstore entry starts with a backslash, so prependRootsFunction later copies it
        // onto every root.
        return settings.isSystemVolumeInfoDedupChunkstoreExcluded() ? Stream.concat(exclusionStream, Stream.of(CHUNKSTORE_PATH)) : exclusionStream;
    }

    private String pathToRegistryExclusionPath(String path) {
        // e.g. C:\Temp becomes C:\Temp\* /s, which parse reads as recursive with file name *.
        return path + "\\* /s";
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler issueHandler) {

        // Every exclusion goes into the System authority layer only.
        StandardSelectionEditor system = editor.getLayerEditor(Authority.System);

        Iterable<WindowsFilesNotToBackupSpec> filesNotToBackup = getExclusions();
        for (WindowsFilesNotToBackupSpec spec : filesNotToBackup) {
            // Wildcard names become a name filter on the parent path, recursive when the spec
            // ended in /s.
            if (spec.hasWildcard()) {
                TreePath path = treePathFactory.parse(spec.getPath());
                WildcardPattern pattern = new WildcardPattern(spec.getFileName(), false);
                system.excludeNode(path, new ItemNameFilter(pattern, spec.isRecursive()));
            } else {
                if (spec.isRecursive()) {
                    // the recursive portion of this is dependent on the path entry, so we still need split the path.
                    system.excludeNode(treePathFactory.parse(spec.getPath()), new ItemNameFilter(new WildcardPattern(spec.getFileName(), false), true));

                } else {
                    // not a wild card, so the full path can be excluded directly
                    TreePath path = treePathFactory.parse(spec.getPath()).append(spec.getFileName());
                    // Parent path plus file name form the exact target, and both calls use that
                    // same path.
                    system.excludeItem(path);
                    // exclude it as either a file or a directory
                    system.excludeNode(path);
                }

            }
        }

    }
}
