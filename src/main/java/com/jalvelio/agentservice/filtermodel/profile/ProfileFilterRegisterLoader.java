/*
 * Turns a profile's properties content into a ProfileFilterRegister. load parses the bytes as
 * UTF-8 properties, then reads four keys, each defaulting to empty: a date for time filters,
 * exclusions, inclusions and named inclusion filters. Exclusion and inclusion entries are
 * comma-separated, and each is first expanded for %UserProfile% against the system's user
 * profiles; inclusions are also expanded for a leading %Drives% against local drive letters. The
 * results are sorted into path lists, name patterns and per-path filters, held in collections that
 * the parse methods fill in place.
 */
package com.jalvelio.agentservice.filtermodel.profile;

import com.jalvelio.agentservice.filtermodel.FilterUtils;
import com.jalvelio.agentservice.filtermodel.ItemNameFilterRegister;
import com.jalvelio.agentservice.filtermodel.ItemNameFilters;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.DriveLetter;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.Volumes;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.service.selectionmodel.UserProfile;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;
import com.jalvelio.util.text.StringUtils;
import com.google.common.base.CharMatcher;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileFilterRegisterLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileFilterRegisterLoader.class);

    private static final String ExcludeDateKey = "excludedate";
    private static final String ExclusionsKey = "exclusions";
    private static final String InclusionsKey = "inclusions";
    private static final String InclusionFiltersKey = "inclusions.filters";
    /**
     * Built once in the constructor and reused for every inclusion entry.
     */
    private final DiskDriveExpander driveLetterExpander;
    /**
     * When empty, a fresh WindowsSystemModel is created on every user-profile expansion.
     */
    private final Optional<WindowsSystemModel> systemModel;
    private final byte[] profiledLockDownContent;
    private final StringResource stringResource;
    private final TreePathFactory treePathFactory;

    public ProfileFilterRegisterLoader(
        final Iterable<Volume> volumes,
        final Optional<WindowsSystemModel> systemModel,
        final TreePathFactory treePathFactory,
        final byte[] profiledLockDownContent,
        final StringResource stringResource) {
        this.driveLetterExpander =
            DiskDriveExpander.forDriveLetters(DriveLetter.streamFrom(Volumes.getLocalDriveLetters(volumes)));
        this.systemModel = systemModel;
        this.treePathFactory = treePathFactory;
        this.profiledLockDownContent = profiledLockDownContent;
        this.stringResource = stringResource;
    }

    /**
     * Empty only when the content could not be read as properties; empty or key-less content still
     * yields a register whose lists are all empty.
     */
    public Optional<ProfileFilterRegister> load() {
        return loadProperties().map(this::loadProfileFilterRegister);
    }

    private Optional<Properties> loadProperties() {

        try (Reader reader = new InputStreamReader(
            new ByteArrayInputStream(profiledLockDownContent),
            StandardCharsets.UTF_8)) {
            Properties profiledProperties = new Properties();
            profiledProperties.load(reader);
            return Optional.of(profiledProperties);
        } catch (final IOException ex) {
            // Sets the interrupt flag again because the exception is swallowed here, so callers up
            // the stack can still see the interruption.
            if (ex instanceof InterruptedIOException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.error("Failed to load profile filter properties.", ex);
            return Optional.empty();
        }
    }

    /**
     * Exclusions feed both the path lists and the global name filters, so itemNameFilters and
     * nodeNameFilters stay empty unless some exclusion entry has no path separator.
     */
    private ProfileFilterRegister loadProfileFilterRegister(Properties profiledProperties) {
        // Global filters:
        Iterable<ItemTimeFilter> itemTimeFilters = getItemTimeFilters(profiledProperties.getProperty(ExcludeDateKey, ""));

        List<ItemNameFilter> itemNameFilters = Lists.newArrayList();
        List<NodeNameFilter> nodeNameFilters = Lists.newArrayList();

        // Exclusions (per path and also like global):
        List<TreePath> itemExclusions = Lists.newArrayList();
        List<TreePath> nodeExclusions = Lists.newArrayList();
        parseExclusions(
            profiledProperties.getProperty(ExclusionsKey, ""),
            itemExclusions,
            nodeExclusions,
            itemNameFilters,
            nodeNameFilters);

        // Inclusions
        List<TreePath> itemInclusions = Lists.newArrayList();
        List<TreePath> nodeInclusions = Lists.newArrayList();
        Map<TreePath, List<ItemNameFilter>> itemFilterInclusions = new HashMap<>();
        // Built before the inclusions are parsed, because addFilterEntry resolves the name after
        // '=' against this register.
        ItemNameFilterRegister filterRegister =
            ItemNameFilters.fromCsv(profiledProperties.getProperty(InclusionFiltersKey, ""), OptionalLong::empty);
        parseInclusions(
            profiledProperties.getProperty(InclusionsKey, ""),
            filterRegister,
            nodeInclusions,
            itemInclusions,
            itemFilterInclusions);

        // done parsing - return the filter register:
        return new ProfileFilterRegister(
            itemTimeFilters,
            itemNameFilters,
            nodeNameFilters,
            nodeExclusions,
            itemExclusions,
            nodeInclusions,
            itemInclusions,
            itemFilterInclusions);
    }

    private void parseExclusions(
        final String csv,
        final List<TreePath> itemExclusions,
        final List<TreePath> nodeExclusions,
        final List<ItemNameFilter> itemNameFilters,
        final List<NodeNameFilter> nodeNameFilters) {
        // Trims whitespace and then a trailing comma, so a value that is blank after that returns
        // before any parsing.
        String safeCsv = StringUtils.trimTrailingComma(csv.trim());
        if (safeCsv.isEmpty()) {
            return;
        }

        // Collects every exclusion entry without a path separator across the whole CSV; together
        // they become one WildcardPattern rather than one filter per entry.
        List<String> patterns = Lists.newArrayList();

        for (final String entry : StringUtils.parseCsv(safeCsv)) {
            parseExclusionEntry(itemExclusions, nodeExclusions, patterns, entry);
        }

        // The same pattern array feeds both an item-name and a node-name filter, so a name
        // exclusion such as "*.tmp" applies to items and nodes alike; with no such entries,
        // neither list gets a filter.
        if (!patterns.isEmpty()) {
            itemNameFilters.add(new ItemNameFilter(new WildcardPattern(patterns.toArray(new String[0]), false)));
            nodeNameFilters.add(new NodeNameFilter(new WildcardPattern(patterns.toArray(new String[0]), false)));
        }
    }

    private void parseInclusions(
        final String csv,
        final ItemNameFilterRegister filterRegister,
        final List<TreePath> nodeInclusions,
        final List<TreePath> itemInclusions,
        final Map<TreePath, List<ItemNameFilter>> itemFilterInclusions) {
        String safeCsv = StringUtils.trimTrailingComma(csv.trim());
        if (safeCsv.isEmpty()) {
            return;
        }

        for (final String entry : StringUtils.parseCsv(safeCsv)) {
            parseInclusionEntry(entry, filterRegister, nodeInclusions, itemInclusions, itemFilterInclusions);
        }
    }

    private void parseExclusionEntry(
        final List<TreePath> itemExclusions,
        final List<TreePath> nodeExclusions,
        final List<String> patterns,
        final String entry) {
        if (Strings.isNullOrEmpty(entry)) {
            return;
        }
        // Exclusions get only %UserProfile% expansion here, with no %Drives% step and no filter
        // that drops results still holding a token, unlike inclusions.
        expandWindowsUserProfileEntry(entry).forEach(e -> addExclusionEntry(itemExclusions, nodeExclusions, patterns, e));
    }

    private void parseInclusionEntry(
        final String entry,
        final ItemNameFilterRegister filterRegister,
        final List<TreePath> nodeInclusions,
        final List<TreePath> itemInclusions,
        final Map<TreePath, List<ItemNameFilter>> itemFilterInclusions) {
        if (Strings.isNullOrEmpty(entry)) {
            return;
        }
        // Each user-profile result is handed to the drive expander and the resulting streams are
        // flattened, so one entry may yield several strings, each passed on to includeEntry.
        expandWindowsUserProfileEntry(entry)
            .map(driveLetterExpander::expandAsStream)
            .flatMap(Function.identity())
            .filter(Predicates.not(UserProfileExpander::wouldExpand))
            .filter(Predicates.not(DiskDriveExpander::wouldExpand))
            // < if %UserProfile% or %Drives% could not be expanded, skip this entry.
            .forEach(e -> includeEntry(filterRegister, nodeInclusions, itemInclusions, itemFilterInclusions, e));
    }

    private void addExclusionEntry(
        final List<TreePath> itemExclusions,
        final List<TreePath> nodeExclusions,
        final List<String> patterns,
        String e) {
        // Any '/' or '\' marks the entry as a path; an entry such as "*.bak" goes to the name
        // patterns instead.
        if (CharMatcher.anyOf("/\\").matchesAnyOf(e)) {
            TreePath path = treePathFactory.parse(e);
            nodeExclusions.add(path);
            if (path.getElementCount() > 1) { // dont add include top-level disk drive:
                itemExclusions.add(path);
            }
        } else {
            patterns.add(e);
        }
    }

    private void includeEntry(
        final ItemNameFilterRegister filterRegister,
        final List<TreePath> nodeInclusions,
        final List<TreePath> itemInclusions,
        final Map<TreePath, List<ItemNameFilter>> itemFilterInclusions,
        String e) {
        // The split falls at the last '=': "C:\Data\=docs" gives the path "C:\Data\" and the
        // filter name "docs", and any earlier '=' stays in the path.
        int separatorIndex = e.lastIndexOf('=');
        if (separatorIndex >= 0) {
            addFilterEntry(filterRegister, itemFilterInclusions, e, separatorIndex);
        } else {
            // Without '=', a trailing separator makes a node inclusion ("C:\Data\"), and anything
            // else becomes an item inclusion ("C:\Data\a.txt").
            if (e.endsWith("\\") || e.endsWith("/")) {//check to see if path is a folder or a file
                createPathInclusion(e).ifPresent(nodeInclusions::add);
            } else {
                createPathInclusion(e).ifPresent(itemInclusions::add);
            }
        }
    }

    private Optional<TreePath> createPathInclusion(String path) {
        // Wildcards are allowed only in the last path element: "C:\*\a.txt" is logged and skipped,
        // while "C:\Data\*.txt" is parsed.
        if (ProfileInclusionValidator.wildCardsPrecedesLastFileSeparatorIn(path)) {
            LOGGER.warn(
                stringResource.format(
                    "profiled.inclusion.0.not.applied.wildcard.may.not.precede.path.separator",
                    path));
            return Optional.empty();
        }
        return Optional.of(treePathFactory.parse(path));
    }

    private void addFilterEntry(
        final ItemNameFilterRegister filterRegister,
        final Map<TreePath, List<ItemNameFilter>> itemFilterInclusions,
        final String e,
        final int separatorIndex) {
        TreePath path = treePathFactory.parse(e.substring(0, separatorIndex));
        String filterName = e.substring(separatorIndex + 1);
        List<ItemNameFilter> filters;
        // The first entry for a path creates its list; later entries for an equal path append to
        // it, so several "=name" entries accumulate.
        if (!itemFilterInclusions.containsKey(path)) {
            filters = new ArrayList<>();
            itemFilterInclusions.put(path, filters);
        } else {
            filters = itemFilterInclusions.get(path);
        }
        Iterables.addAll(filters, filterRegister.getFilter(filterName));
    }


    private Stream<String> expandWindowsUserProfileEntry(final String entry) {
        // The profile list is read again for every entry, keeping only profiles whose SID starts
        // with "S-1-5-21"; a stream can be used only once, so it is rebuilt on each call.
        Stream<String> userProfileStream = systemModel.orElseGet(WindowsSystemModel::new).getProfileList().stream().filter(p -> p.getSid().startsWith("S-1-5-21")).map(UserProfile::getProfileImagePath);
        return new UserProfileExpander(userProfileStream).expandAsStream(entry);
    }

    private Iterable<ItemTimeFilter> getItemTimeFilters(final String date) {
        Iterable<ItemTimeFilter> itemTimeFilters;
        // An empty date gives no time filters; otherwise the result holds one filter, or none when
        // convertDateStringToItemTimeFilter returns an empty Optional.
        if (!date.isEmpty()) {
            itemTimeFilters = (Iterable)FilterUtils
                .convertDateStringToItemTimeFilter(date)
                .map(Collections::singleton).orElseGet(Collections::emptySet);
        } else {
            itemTimeFilters = Collections.emptyList();
        }
        return itemTimeFilters;
    }
}
