/*
 * Builds a UserExclusionsModel from three legacy sources: a properties file at the lock-down
 * location, an XML file at the exclusions location, and two settings in the setting store. Each
 * kind of exclusion counts as enabled only when its legacy file gives a non-empty list. Otherwise
 * the model marks it disabled and carries the settings list instead. Missing files count as empty.
 * An exclusions XML that cannot be parsed is reported as an IOException, while a malformed date
 * escapes as an unchecked parse exception.
 */
package com.jalvelio.agentservice.converters;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.jalvelio.service.exclusion.ExclusionsLegacyConverter;
import com.jalvelio.service.locations.ExclusionsLocation;
import com.jalvelio.service.locations.LockDownLocation;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupExclusionFiltersSpecSetting;
import com.jalvelio.shared.settings.BackupExclusionFoldersSpecSetting;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The exclusions as the legacy service kept them: the enabled file exclusions (";" separated) and
 * the exclude-before date in the lock-down settings, the enabled folders in the exclusions XML
 * file, and the lists last entered in the settings (files ";" and folders "*" separated), shown
 * while the matching exclusions are disabled.
 */
public class ExclusionsLegacyConverterImpl implements ExclusionsLegacyConverter {
    /**
     * Key in the lock-down properties that holds the file patterns, separated by ";".
     */
    private static final String EXCLUDE_FILES_PROPERTY = "filetypes";
    /**
     * Key in the lock-down properties that holds the exclude-before date, in the yyyy-MM-dd form
     * of DATE_FORMAT.
     */
    private static final String EXCLUDE_DATE_PROPERTY = "excludedate";
    /**
     * Dates are whole days in the system time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final ExclusionsLocation exclusionsLocation;
    private final LockDownLocation lockDownLocation;
    private final BackupExclusionFiltersSpecSetting filtersSpecSetting;
    private final BackupExclusionFoldersSpecSetting foldersSpecSetting;
    private final SettingStore settingStore;
    private final FileService fileService;
    private final StringResource strRes;

    public ExclusionsLegacyConverterImpl(ExclusionsLocation exclusionsLocation,
                                         LockDownLocation lockDownLocation,
                                         BackupExclusionFiltersSpecSetting filtersSpecSetting,
                                         BackupExclusionFoldersSpecSetting foldersSpecSetting,
                                         SettingStore settingStore,
                                         FileService fileService,
                                         StringResource strRes) {
        this.exclusionsLocation = exclusionsLocation;
        this.lockDownLocation = lockDownLocation;
        this.filtersSpecSetting = filtersSpecSetting;
        this.foldersSpecSetting = foldersSpecSetting;
        this.settingStore = settingStore;
        this.fileService = fileService;
        this.strRes = strRes;
    }

    @Override
    public UserExclusionsModel convert() throws IOException {
        // A missing lock-down file leaves these properties empty, so the file list and the date
        // both come out empty; a failed read propagates as IOException.
        Properties lockDown = new Properties();
        Path lockDownPath = lockDownLocation.toPath();
        if (fileService.exists(lockDownPath)) {
            try (InputStream in = fileService.newInputStream(lockDownPath)) {
                lockDown.load(in);
            }
        }
        // For example "*.tmp;*.bak" gives [*.tmp, *.bak], while an absent or empty property gives
        // an empty list.
        List<String> files = split(lockDown.getProperty(EXCLUDE_FILES_PROPERTY), ";");
        List<String> folders = readExcludedFolders(exclusionsLocation.toPath());
        // An empty date string counts as no date. A value not in yyyy-MM-dd form throws
        // DateTimeParseException, which is unchecked and not wrapped. A valid date becomes the
        // instant of midnight starting that day in the system default zone.
        Optional<Instant> excludeBefore = Optional.ofNullable(Strings.emptyToNull(lockDown.getProperty(EXCLUDE_DATE_PROPERTY)))
                .map(date -> LocalDate.parse(date, DATE_FORMAT).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // The date flag is true exactly when a date was parsed, and each list flag is true exactly
        // when its legacy source was non-empty.
        return new UserExclusionsModel(
                !files.isEmpty(),
                files.isEmpty() ? split(filtersSpecSetting.getValue(settingStore), ";") : files,
                !folders.isEmpty(),
                folders.isEmpty() ? split(foldersSpecSetting.getValue(settingStore), "*") : folders,
                excludeBefore.isPresent(),
                excludeBefore);
    }

    /**
     * The names of the exclusions file's items of any type but "file"; none without the file.
     */
    private List<String> readExcludedFolders(Path path) throws IOException {
        // No exclusions file means no enabled folders, so convert falls back to the folder
        // setting.
        if (!fileService.exists(path)) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<String> folders = ImmutableList.builder();
        try (InputStream in = fileService.newInputStream(path)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Forbidding DOCTYPE declarations makes any file that contains one fail to parse,
            // which ends in the wrapped IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Only the root element's direct children are examined; text and comment nodes among
            // them fail the Element check and are skipped.
            NodeList items = factory.newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
            for (int i = 0; i < items.getLength(); i++) {
                Node node = items.item(i);
                // By DOM rules, getAttribute returns "" for a missing attribute, so an item with
                // no type counts as a folder, and an item with no name adds "".
                if (node instanceof Element && !"file".equals(((Element) node).getAttribute("type"))) {
                    folders.add(((Element) node).getAttribute("name"));
                }
            }
        } catch (IOException ex) {
            // I/O errors pass through unchanged, so the catch below wraps only parser setup and
            // parse errors.
            throw ex;
        } catch (Exception ex) {
            // Wrapping these in an IOException with a localized message naming the path keeps
            // convert's single checked exception type.
            throw new IOException(strRes.format("exclusions.legacy.unreadable", path), ex);
        }
        return folders.build();
    }

    private static List<String> split(String value, String separator) {
        // Splitter neither trims nor drops empty pieces, so "a;;b" gives [a, "", b]. Null or empty
        // input gives an empty list rather than a list holding one empty string.
        return Strings.isNullOrEmpty(value) ? ImmutableList.of() : Splitter.on(separator).splitToList(value);
    }
}
