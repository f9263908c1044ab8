/*
 * Turns the Windows backup-exclusion data in a WindowsSystemModel into exclusion rules on the
 * System layer of a selection model. getExclusions merges the registry FilesNotToBackup entries
 * with one recursive rule per profile temp folder. It then passes each string through
 * %UserProfile% expansion, environment resolution and, for paths starting with a backslash, one
 * copy per volume root, before parsing it into a WindowsFilesNotToBackupSpec. configure walks the
 * parsed specs and chooses between a filtered node exclusion and an exclusion of one exact path.
 * The streams are lazy, so the roots supplier and the profile list are only read when the list is
 * collected.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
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

import javax.annotation.Nullable;

public class WindowsSystemModelConfigurator implements SelectionModelConfigurator
    {
        /**
         * Volume root paths, fetched each time a backslash-rooted pattern is expanded; the factory
         * passes a memoizing supplier, so the volumes are enumerated only once.
         */
        private final Supplier<List<String>> roots;

        private final TreePathFactory treePathFactory;

        /**
         * Empty when no model was loaded; getExclusions then works from a newly constructed
         * WindowsSystemModel instead.
         */
        private final Optional<WindowsSystemModel> systemModelOptional;

        /**
         * Matches the %UserProfile% token in any letter case, so %USERPROFILE% and %userprofile%
         * are both found.
         */
        private static final Pattern USER_PROFILE_PATTERN = Pattern.compile("(?i)%UserProfile%");

        WindowsSystemModelConfigurator(TreePathFactory treePathFactory, Supplier<List<String>> roots,
                Optional<WindowsSystemModel> systemModelOptional)
            {
            this.treePathFactory = treePathFactory;
            this.roots = roots;
            this.systemModelOptional = systemModelOptional;
            }

        /**
         * Expands a pattern that starts with a backslash into one string per volume root, e.g.
         * \Temp\* with roots A and B yields A\Temp\* and B\Temp\*; other patterns pass through
         * once, and null yields nothing.
         */
        private final Function<String, Stream<String>> prependRootsFunction = new Function<String, Stream<String>>()
            {
            @Override
            @Nullable
            public Stream<String> apply(@Nullable String pattern)
                {
                if (pattern == null)
                    {
                    return Stream.empty();
                    }

                if (!pattern.startsWith("\\"))
                    {
                    // This will not be expanded, just pass through to next step
                    return Stream.of(pattern);
                    }

                // The supplier is read for every pattern, and the root and pattern are joined with
                // no separator added, because the pattern already begins with a backslash.
                return roots.get().stream().map(new Function<String, String>() {
                    @Override
                    @Nullable
                    public String apply(@Nullable String root)
                        {
                        if (root == null)
                            {
                            return null;
                            }
                        return root + pattern;
                        }
                });
                }
            };

        private static String replaceUserProfile(String input, String profile)
            {

            Matcher matcher = USER_PROFILE_PATTERN.matcher(input);
            StringBuilder builder = new StringBuilder();
            int start = 0;
            while (matcher.find())
                {
                builder.append(input.substring(start, matcher.start()));
                builder.append(profile);
                start = matcher.end();
                }

            // Adds the text after the last match, or the whole input when nothing matched.
            builder.append(input.substring(start));

            return builder.toString();
            }

        private List<WindowsFilesNotToBackupSpec> getExclusions(IssueHandler issueHandler)
            {
            WindowsSystemModel systemModel = systemModelOptional.orElse(new WindowsSystemModel());

            // Fans a string that contains %UserProfile% out to one string per profile in the
            // model, substituting each profile image path; strings without the token pass through
            // once, and a token string produces nothing when the profile list is empty.
            Function<String, Stream<String>> expandUserProfileFunction = new Function<String, Stream<String>>()
                {
                @Override
                @Nullable
                public Stream<String> apply(@Nullable final String input)
                    {
                    if (input == null)
                        {
                        return null;
                        }

                        final Matcher matcher = USER_PROFILE_PATTERN.matcher(input);
                        if (!matcher.find())
                            {
                            return Stream.of(input);
                            }

                        return systemModel.getProfileList().stream().map(new Function<UserProfile, String>()
                            {
                            @Override
                            public String apply(UserProfile profile)
                                {
                                return replaceUserProfile(input, profile.getProfileImagePath());
                                }

                            });
                    }
                };

            EnvironmentTemplateEngine environmentTemplateEngine = new EnvironmentTemplateEngine();

            // Each registry rule contributes all of its strings; the rule names are not used here.
            Stream<String> registryExcludes = systemModel.getRegistryExclusionList().stream().flatMap(f -> f.getExclusions().stream());

            // Profiles without a temp path are skipped. Each temp path has %UserProfile% bound to
            // its own profile before the general fan-out, so one user's temp folder is not
            // repeated under every profile; it is then turned into a recursive rule.
            Stream<String> profileTempExcludes = systemModel.getProfileList()
                    .stream()
                    .filter(u -> !Strings.isNullOrEmpty(u.getProfileTempPath()))
                    .map(u -> replaceUserProfile(u.getProfileTempPath(), u.getProfileImagePath()))
                    .map(this::pathToRegistryExclusionPath);

            Stream<String> filesNotToBackup = Stream.concat(registryExcludes, profileTempExcludes);

            // Do variable expansion first
            Stream<String> userProfileExpanded = filesNotToBackup.flatMap(expandUserProfileFunction);

            // Runs after profile expansion, so %UserProfile% tokens are already replaced by the
            // time the environment engine resolves the remaining variables.
            Stream<String> environmentVariablesExpanded =  userProfileExpanded.map(environmentTemplateEngine::resolve);

            // Prepending the roots comes last, so a variable that resolves to a backslash-rooted
            // path also receives the volume roots.
            Stream<String> rootsPrepended = environmentVariablesExpanded.flatMap(prependRootsFunction);

            // parse receives the issue handler; strings for which it returns an empty Optional are
            // left out of the result.
            Stream<Optional<WindowsFilesNotToBackupSpec>> parsedExclusions = rootsPrepended.map(input -> {
                return WindowsFilesNotToBackupSpec.parse(input, issueHandler);
            });

            return parsedExclusions.filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
            }

        /**
         * Gives a temp folder the registry syntax for the folder and everything below it, e.g.
         * C:\Temp becomes C:\Temp\* /s, so it is parsed exactly like a FilesNotToBackup entry.
         */
        private String pathToRegistryExclusionPath(String path)
            {
            return path + "\\* /s";
            }

        @Override
        public void configure(LayeredSelectionModelEditor editor, IssueHandler issueHandler)
            {
            // Every exclusion produced here goes into the System authority layer.
            StandardSelectionEditor system = editor.getLayerEditor(Authority.System);

            Iterable<WindowsFilesNotToBackupSpec> filesNotToBackup = getExclusions(issueHandler);

            for (WindowsFilesNotToBackupSpec spec : filesNotToBackup)
                {
                // A wildcard file name becomes an item-name filter on the parent path, and it is
                // recursive only if the spec is.
                if (spec.hasWildcard())
                    {
                    TreePath path = treePathFactory.parse(spec.getPath());
                    WildcardPattern pattern = new WildcardPattern(spec.getFileName(), false);
                    system.excludeNode(path, new ItemNameFilter(pattern, spec.isRecursive()));
                    }
                else if (spec.isRecursive())
                    {
                    // A plain name marked recursive is matched as a non-wildcard pattern at every
                    // depth below the path.
                    system.excludeNode(treePathFactory.parse(spec.getPath()),
                            new ItemNameFilter(new WildcardPattern(spec.getFileName(), false),
                                    true));
                    }
                else
                    {
                    // Otherwise the single path, parent plus file name, is excluded both as an
                    // item and as a node.
                    TreePath path = treePathFactory.parse(spec.getPath()).append(spec.getFileName());
                    system.excludeItem(path);
                    system.excludeNode(path);

                    }
                }
            }

        }
