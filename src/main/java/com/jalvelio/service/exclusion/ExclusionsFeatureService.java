/*
 * Keeps two sources of backup exclusions apart. The user's exclusions are read from a JSON file
 * under the config path or, while that file is absent, from the legacy converter; setModel writes
 * the file, so every read after it uses the saved model. Profile exclusions and the profile
 * cut-off date come from the profile settings, where a missing, empty or unloadable setting counts
 * as none.
 */
package com.jalvelio.service.exclusion;

import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.SettingsMapper;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.jalvelio.dto.exclusions.UserExclusionsTransferModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The exclusions of the backup: the user's own, kept as ExclusionsModel.json in the config folder,
 * and the ones set by the profile. Until the user's exclusions are first saved they are read from
 * the legacy settings.
 */
@Component
public class ExclusionsFeatureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExclusionsFeatureService.class);
    /**
     * Resolved against the config path on every read and write, so both always use the same file.
     */
    private static final String MODEL_NAME = "ExclusionsModel.json";
    private static final String PROFILED_EXCLUSIONS = "exclusions";
    private static final String PROFILED_EXCLUDE_DATE = "excludedate";
    /**
     * Profiled dates are whole days (yyyy-MM-dd) in the system time zone.
     */
    private static final DateTimeFormatter PROFILED_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final ExclusionsLegacyConverter legacyConverter;
    private final ProfileSettingsFactory profileSettingsFactory;
    private final ConfigPath configPath;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final StringResource strRes;

    @Autowired
    public ExclusionsFeatureService(ExclusionsLegacyConverter legacyConverter,
                                    ProfileSettingsFactory profileSettingsFactory,
                                    ConfigPath configPath,
                                    FileService fileService,
                                    ObjectMapper objectMapper,
                                    StringResource strRes) {
        this.legacyConverter = legacyConverter;
        this.profileSettingsFactory = profileSettingsFactory;
        this.configPath = configPath;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
    }

    /**
     * The saved model; without one, the legacy exclusions. A model that cannot be read gives no
     * exclusions rather than failing the caller.
     */
    public UserExclusionsModel getUserExclusions() {
        Path path = configPath.resolve(MODEL_NAME);
        try {
            // The file's absence, not its content, picks the legacy path; an IOException from the
            // converter is caught below as well and gives the empty model.
            if (!fileService.exists(path)) {
                return legacyConverter.convert();
            }
            return objectMapper.readValue(fileService.readAllBytes(path), UserExclusionsModel.class);
        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), path), ex);
            // All three switches off, both lists empty and no date, so a read failure means
            // nothing is excluded.
            return new UserExclusionsModel(false, Collections.emptyList(), false, Collections.emptyList(), false, Optional.empty());
        }
    }

    public void setModel(UserExclusionsTransferModel model) throws IOException {
        // The transfer model's six values are copied into the stored form; once this write
        // succeeds, later reads no longer fall back to the legacy converter.
        UserExclusionsModel userExclusions = new UserExclusionsModel(
                model.isFileExclusionsEnabled(),
                model.getFileExclusions(),
                model.isFolderExclusionsEnabled(),
                model.getFolderExclusions(),
                model.isFileExclusionsBeforeDateEnabled(),
                model.getExcludeFilesBeforeDate());
        fileService.write(configPath.resolve(MODEL_NAME), objectMapper.writeValueAsBytes(userExclusions));
        // Logged only after the write returned; a failed write or serialisation throws to the
        // caller before this line.
        LOGGER.info(MessageFormat.format(strRes.getString("json.updated.disk.0"), MODEL_NAME));
    }

    /**
     * The profile's exclusions, comma separated in its settings.
     */
    public List<String> getProfiledExclusions() {
        // Splitter keeps spaces and empty pieces, so "*.tmp, *.bak" gives "*.tmp" and " *.bak",
        // and "a,,b" gives three entries, the middle one empty.
        return getProfileSetting(PROFILED_EXCLUSIONS)
                .map(exclusions -> Splitter.on(",").splitToList(exclusions))
                .orElse(Collections.emptyList());
    }

    /**
     * The start of the profile's day before which files are excluded.
     */
    public Optional<Instant> getProfiledFileExclusionBeforeDate() {
        // A yyyy-MM-dd value becomes the instant of midnight at the start of that day in the JVM's
        // default zone, so one setting gives different instants on hosts in different zones; text
        // in another form makes LocalDate.parse throw DateTimeParseException to the caller.
        return getProfileSetting(PROFILED_EXCLUDE_DATE)
                .map(date -> LocalDate.parse(date, PROFILED_DATE_FORMAT).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private Optional<String> getProfileSetting(String name) {
        try {
            Map<String, String> profileSettings = profileSettingsFactory.get();
            // Missing and empty values both come back as empty, so callers only need to check
            // whether a value is present.
            return SettingsMapper.getSetting(profileSettings, name).filter(value -> !Strings.isNullOrEmpty(value));
        } catch (IOException ex) {
            // A profile that cannot be loaded is logged as a warning and treated as having no
            // setting, so exclusions still work without one.
            LOGGER.warn(strRes.getString("profile.fail.load"), ex);
            return Optional.empty();
        }
    }
}
