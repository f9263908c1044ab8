/*
 * Validates requests to move the data, logs and local-copy folders and turns them into move models
 * that a mover can run. The converter checks every requested entry first: the path must be
 * absolute, must not be the same folder or nested with the current one, must agree with the
 * network flag, must stay outside the archive and backup history folders, and must pass an access
 * test. Only after all checks pass does it build one location object per type, each holding its
 * current source and requested destination, plus a list of settings committers. Calling
 * persistLocations later writes each new path into its settings, then runs the committers. Any
 * rejected request raises LocationsException with a formatted message.
 */
package com.jalvelio.service.locations;

import static com.jalvelio.common.locations.LocationType.DATA;
import static com.jalvelio.common.locations.LocationType.LOCAL_COPY;
import static com.jalvelio.common.locations.LocationType.LOGS;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.locations.LocationType;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.locations.LocationModel;
import com.jalvelio.dto.locations.LocationsTransferModel;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.validation.response.RestResponseStatus;
import com.talrotro.locations.LocationPathResolver;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
class MoveLocationsModelConverterFactoryImpl implements MoveLocationsModelConverterFactory {
    private final static Logger LOGGER = LoggerFactory.getLogger(MoveLocationsModelConverterFactory.class);

    /**
     * Keyed by LocationType key and filled only with DATA and LOGS; LOCAL_COPY is read and written
     * through localCopyLocationIO instead, so getLocationStore rejects it.
     */
    private final Map<String, LocationSettingIO> locationStores = new HashMap<>();
    private final StringResource stringResource;
    private final LocationSettingsService locationSettingsService;
    private final LocalCopyLocationIO localCopyLocationIO;
    /**
     * Archive and backup history folders, checked in this order; a new destination inside either
     * is rejected, and for DATA they are the only content that gets moved.
     */
    private final List<DataSubLocation> dataSubLocations;
    /**
     * Built once and kept in a field so every DATA or LOGS location adds the same object
     * reference, which lets addUniqueCommitter's contains check remove duplicates; a fresh method
     * reference per call would not compare equal.
     */
    private final StagedSettingsCommitter locationSettingsServiceCommitter;

    private final LocationTesterService locationTesterService;
    private final NetworkService networkService;
    private final LocationAccessAspectProvider locationAccess;

    @Autowired
    MoveLocationsModelConverterFactoryImpl(StringResource stringResource,
                                           LocationSettingsService locationSettingsService,
                                           DataLocationIO dataLocation,
                                           LogsLocationIO logsLocation,
                                           LocalCopyLocationIO localCopyLocationIO,
                                           ArchiveHistoryLocation archiveHistoryLocation,
                                           BackupHistoryLocation backupHistoryLocation,
                                           LocationTesterService locationTesterService,
                                           NetworkService networkService,
                                           LocationAccessAspectProvider locationAccess) {
        this.stringResource = stringResource;
        this.locationSettingsService = locationSettingsService;
        this.localCopyLocationIO = localCopyLocationIO;
        this.locationTesterService = locationTesterService;
        this.networkService = networkService;
        this.locationAccess = locationAccess;
        dataSubLocations = Arrays.asList(
                new ArchiveDataSubLocation(archiveHistoryLocation),
                new BackupDataSubLocation(backupHistoryLocation));
        locationSettingsServiceCommitter = locationSettingsService::saveSettingsStore;

        locationStores.put(LocationType.DATA.getKey(), dataLocation);
        locationStores.put(LocationType.LOGS.getKey(), logsLocation);
    }

    @Override
    @Bean
    public Converter<LocationsTransferModel, MoveLocationsModel> dtoToMoveLocationsModelConverter() {
        // Runs once per request; LocationsException from validation escapes before any location
        // object or committer is created.
        return source -> {
            Set<Map.Entry<LocationType, LocationModel>> locationModelMapEntries = source.getLocations().entrySet();
            // Every entry is validated before any is converted, so one bad entry stops the whole
            // request.
            locationModelMapEntries.forEach(this::validateLocation);
            // Filled during mapping and captured by the returned model, so persistLocations sees
            // exactly the committers the chosen types need; for example, DATA plus LOGS yields a
            // single entry.
            ArrayList<StagedSettingsCommitter> stagedSettingsCommitters = new ArrayList<>();
            List<MoveLocationsModelLocation> locations = locationModelMapEntries.stream()
                    .map(location -> entryToLocation(stagedSettingsCommitters, location))
                    .collect(Collectors.toList());
            // The anonymous model holds state only from this request: the built locations and
            // their committers.
            return new MoveLocationsModel() {
                @Override
                public void persistLocations() throws IOException {
                    // Staging must finish before committing, because the committer saves the
                    // settings store that DATA and LOGS staging has just changed.
                    for (MoveLocationsModelLocation location : locations) {
                        location.stageSettingChange();
                    }
                    // A new applier per call, so an error from an earlier persist does not carry
                    // over.
                    final StagedSettingCommitterApplier stagedCommitterApplier = new StagedSettingCommitterApplier();
                    stagedSettingsCommitters.forEach(stagedCommitterApplier::apply);
                    // Every committer has already run by this point; failures are logged one by
                    // one and reported here as a single exception carrying the message key.
                    if (stagedCommitterApplier.hasErrors()) {
                        throw new RuntimeException("locations.move.settings.could.not.be.persisted");
                    }
                }

                @Override
                public List<Location> getLocations() {
                    // Returns a copy, so callers cannot add to or remove from the list that
                    // persistLocations iterates.
                    return new ArrayList<>(locations);
                }
            };
        };
    }

    /**
     * Puts the type key in slot 0 ahead of the extra arguments, matching the ".0." placeholder in
     * the message keys; for example, one argument e gives [typeKey, e], so e fills placeholder 1.
     */
    private static Object[] toObjectArray(String key, Object[] args) {
        Object[] result = new Object[args.length + 1];
        result[0] = key;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    private LocationsException locationsNotSame(LocationType type) {
        return new LocationsException("locations.move.0.destination.source.may.not.be.same", type);
    }

    private LocationsException newSubfolderOfCurrent(LocationType type) {
        return new LocationsException("locations.move.new.0.folder.may.not.be.sub.of.current", type);
    }

    private LocationsException currentSubfolderOfNew(LocationType type) {
        return new LocationsException("locations.move.current.0.folder.may.not.be.sub.of.new", type);
    }

    private LocationsException invalidPathForNewFolder(LocationType type) {
        return new LocationsException("locations.move.invalid.path.specified.for.0.folder", type);
    }

    private LocationsException cannotWriteToPathForNewFolder(LocationType type) {
        return new LocationsException("locations.move.path.specified.for.0.folder.read.only", type);
    }

    private LocationsException destinationPathNotAbsolute(LocationType type) {
        return new LocationsException("locations.move.path.specified.for.0.folder.must.be.absolute", type);
    }

    private LocationsException destinationPathInvalid(LocationType type) {
        return new LocationsException("locations.move.path.specified.for.0.folder.is.invalid", type);
    }

    /**
     * The cause goes in as argument 1, filling the "reason.1" slot of the message.
     */
    private LocationsException noPasswordForCredentials(LocationType type, NoCredentialPasswordException e) {
        return new LocationsException("locations.move.0.password.absent.for.credentials.reason.1", type, e);
    }

    private LocationsException localPathUsedWhenNetworkExpected(LocationType type) {
        return new LocationsException("locations.move.invalid.path.network", type);
    }

    /**
     * Gives the folder currently in use: LOCAL_COPY from its own stored setting, DATA and LOGS
     * from the shared settings store; any other type throws IllegalArgumentException.
     */
    private Path resolveFromSettings(LocationType locationType) {
        if (locationType == LOCAL_COPY) {
            return localCopyLocationIO.resolvePath(localCopyLocationIO.getLocationSetting().getLocationPath());
        }
        return getLocationStore(locationType).resolvePath(locationSettingsService.getSettingStore());
    }

    /**
     * Rejects relative or malformed input first, then for LOCAL_COPY maps the path through
     * localCopyLocationIO the same way its current path is mapped, so both sides of the comparison
     * use the same form.
     */
    private AbsolutePath adaptForLocationType(LocationType locationType, String path) {
        Path validPath = validateIsAbsolute(locationType, path);
        if (locationType == LOCAL_COPY) {
            return new AbsolutePath(localCopyLocationIO.resolvePath(validPath));
        }
        return new AbsolutePath(validPath);
    }

    private Path resolveFromSettings(LocationPathResolver resolver) {
        return resolver.resolvePath(locationSettingsService.getSettingStore());
    }

    /**
     * The key lookup returns null for types not put in the map, which becomes
     * IllegalArgumentException rather than a null dereference later.
     */
    private LocationSettingIO getLocationStore(LocationType locationType) {
        return Optional.ofNullable(locationStores.get(locationType.getKey()))
                .orElseThrow(() -> new IllegalArgumentException("LocationType not supported by locationStores"));
    }

    private void validateLocation(Map.Entry<LocationType, LocationModel> dtoLocationMap) {
        validateLocation(dtoLocationMap.getKey(), dtoLocationMap.getValue());
    }

    /**
     * The order runs cheap path comparisons first, then the network and history-folder checks, and
     * only last the access test, which touches the file system or network.
     */
    private void validateLocation(LocationType locationType, LocationModel locationModel) {
        AbsolutePath currentDirectory = new AbsolutePath(resolveFromSettings(locationType));
        AbsolutePath newDirectory = adaptForLocationType(locationType, locationModel.getDestinationPath());
        // An identical folder is allowed when the credentials differ, so the same path reached
        // with another account passes; it is rejected only when nothing would change.
        if (currentDirectory.getFolder().equals(newDirectory.getFolder())) {
            if (credentialsSame(locationType, locationModel)) {
                throw locationsNotSame(locationType);
            }
        } else {
            // isSubOf compares whole name elements, so /data/new counts as inside /data, while
            // /database does not.
            if (newDirectory.isSubOf(currentDirectory)) {
                throw newSubfolderOfCurrent(locationType);
            }
            if (currentDirectory.isSubOf(newDirectory)) {
                throw currentSubfolderOfNew(locationType);
            }
        }
        // These checks also run for an unchanged folder with new credentials.
        verifyThatIfNetworkThenLocationIsNotLocal(locationType, locationModel, newDirectory);
        verifyThatDirectoryIsNotSubOfDataSubLocations(locationType, newDirectory);
        verifyThatDirectoryIsAccessible(locationType, locationModel, newDirectory);
    }

    private void verifyThatIfNetworkThenLocationIsNotLocal(LocationType locationType,
            LocationModel locationModel,
            AbsolutePath newDirectory) {
        if (locationModel.isNetworkLocation()
                && !networkService.isNetworkPath(newDirectory.getFolder())) {
            throw localPathUsedWhenNetworkExpected(locationType);
        }
    }

    /**
     * With new credentials present, the tester compares them to the saved ones. Without them, the
     * result is "same" only when no credential is saved. For DATA and LOGS the saved supplier is
     * always empty, so omitting credentials counts as the same.
     */
    private boolean credentialsSame(LocationType locationType, LocationModel locationModel) {
        Supplier<Optional<UUID>> savedCredentialSupplier = savedCredentialUuidSupplier(locationType);
        return locationModel.getCredentials().map(newCredentials -> {
            try {
                return locationTesterService.credentialsIsSame(newCredentials, savedCredentialSupplier);
            } catch (NoCredentialPasswordException e) {
                throw noPasswordForCredentials(locationType, e);
            }
        }).orElse(!savedCredentialSupplier.get().isPresent());
    }

    /**
     * The unqualified InvalidPathException is a type from this package, not the java.nio.file one
     * caught in validateIsAbsolute, because that one is not imported.
     */
    private void verifyThatDirectoryIsAccessible(LocationType locationType,
            LocationModel locationModel,
            AbsolutePath newDirectory) {
        try {
            locationTesterService.testAccess(
                    newDirectory.getFolder(),
                    locationModel::getCredentials,
                    savedCredentialUuidSupplier(locationType), getFileAccessAspect(locationType),
                    false);
        } catch (InvalidPathException e) {
            // The original exception is logged with the translated message, while the caller gets
            // only the read-only message.
            LocationsException translatedEx = cannotWriteToPathForNewFolder(locationType);
            LOGGER.error(translatedEx.getMessage(), e);
            throw translatedEx;
        }
    }

    private FileTesterService.AccessAspect getFileAccessAspect(LocationType locationType) {
        return locationAccess.getAccessAspectFor(locationType);
    }

    /**
     * Only LOCAL_COPY keeps a saved credential; other types report none.
     */
    private Supplier<Optional<UUID>> savedCredentialUuidSupplier(LocationType locationType) {
        if (locationType.equals(LOCAL_COPY)) {
            return localCopyLocationIO.getCredentialsUuidSupplier();
        }
        return Optional::empty;
    }

    /**
     * Applies to every location type, not only DATA; the first history folder that contains the
     * destination picks the message.
     */
    private void verifyThatDirectoryIsNotSubOfDataSubLocations(LocationType locationType, AbsolutePath newDirectory) {
        for (DataSubLocation dataSubLocation : dataSubLocations) {
            if (dataSubLocation.matchSubOf().test(newDirectory)) {
                throw dataSubLocation.newSubfolderOf(locationType);
            }
        }
    }

    private Path validateIsAbsolute(LocationType locationType, String inputPath) {
        // a path starting with three backslashes is malformed
        if (inputPath.startsWith("\\\\\\")) {
            throw invalidPathForNewFolder(locationType);
        }
        // LocationsException thrown for a relative path is not caught here, since only
        // java.nio.file.InvalidPathException is handled. Whether a path counts as absolute depends
        // on the default file system; for example, "logs/new" is relative everywhere.
        try {
            Path outputPath = Paths.get(inputPath);
            if (!outputPath.isAbsolute()) {
                throw destinationPathNotAbsolute(locationType);
            }
            return outputPath;
        } catch (java.nio.file.InvalidPathException ex) {
            // initCause returns Throwable, so the cast restores the type that is thrown.
            throw (LocationsException) destinationPathInvalid(locationType).initCause(ex);
        }
    }

    /**
     * Resolves the history folders once, when the predicate is built, and matches a path lying
     * under any of them.
     */
    private Predicate<AbsolutePath> dataPathIncludes() {
        List<Predicate<AbsolutePath>> predicates = dataSubLocations.stream()
                .map(DataSubLocation::matchSubOf)
                .collect(Collectors.toList());
        return path -> predicates.stream().anyMatch(p -> p.test(path));
    }

    /**
     * DATA and LOGS write into the shared settings store and need its committer, added at most
     * once. LOCAL_COPY writes its setting directly while staging, so it adds no committer.
     */
    private MoveLocationsModelLocation makeLocation(List<StagedSettingsCommitter> stagedEntryCommitters,
            LocationType locationType,
            LocationModel locationModel) {
        switch (locationType) {
        case LOGS:
            addUniqueCommitter(stagedEntryCommitters, locationSettingsServiceCommitter);
            return new MoveLogLocation(locationModel);
        case DATA:
            addUniqueCommitter(stagedEntryCommitters, locationSettingsServiceCommitter);
            return new MoveDataLocation(locationModel);
        case LOCAL_COPY:
            return new MoveLocalCopyLocation(locationModel);
        default:
            throw new IllegalArgumentException("Unsupported LocationType " + locationType.getKey());
        }
    }

    /**
     * contains uses equals, which for a lambda or method reference is identity; this works only
     * because the same field instance is always passed.
     */
    private void addUniqueCommitter(List<StagedSettingsCommitter> stagedEntryCommitters,
            StagedSettingsCommitter locationSettingsServiceCommitter) {
        if (!stagedEntryCommitters.contains(locationSettingsServiceCommitter)) {
            stagedEntryCommitters.add(locationSettingsServiceCommitter);
        }
    }

    private MoveLocationsModelLocation entryToLocation(List<StagedSettingsCommitter> stagedEntryCommitters,
            Map.Entry<LocationType, LocationModel> locationTypeLocationModelEntry) {
        LocationType locationType = locationTypeLocationModelEntry.getKey();
        LocationModel locationModel = locationTypeLocationModelEntry.getValue();
        return makeLocation(stagedEntryCommitters, locationType, locationModel);
    }

    /**
     * Converts to absolute form on construction so comparisons never mix relative and absolute
     * paths; it does not normalize "." or "..".
     */
    private static class AbsolutePath {

        private final Path folder;

        AbsolutePath(Path folder) {
            this.folder = folder.toAbsolutePath();
        }

        Path getFolder() {
            return folder;
        }

        boolean isSubOf(AbsolutePath other) {
            return folder.startsWith(other.folder);
        }
    }

    /**
     * Gets its source path and credentials from localCopyLocationIO, not from the settings store.
     */
    private class MoveLocalCopyLocation extends MoveLocationsModelLocation {

        /**
         * Read at construction, before stageSettingChange replaces the setting, so disconnecting
         * afterwards still uses the credentials of the old location.
         */
        final Optional<CredentialsModel> sourceCredentials;

        MoveLocalCopyLocation(LocationModel locationModel) {
            super(LOCAL_COPY, locationModel);
            sourceCredentials = localCopyLocationIO.getLocationSetting().getCredentials();
        }

        @Override
        public Path destination() {
            // The move target is the resolved form, but the stored setting keeps the requested
            // path unchanged, through MoveLocalCopyLocation.super.destination().
            return localCopyLocationIO.resolvePath(super.destination());
        }

        @Override
        void stageSettingChange() throws IOException {
            // Writes immediately through localCopyLocationIO instead of staging for a committer,
            // so this change stays in place even if a later committer fails.
            localCopyLocationIO.setLocationSetting(new LocalCopyLocationIO.Setting() {

                @Override
                public Path getLocationPath() {
                    return MoveLocalCopyLocation.super.destination();
                }

                @Override
                public Optional<CredentialsModel> getCredentials() {
                    return getDestinationCredentials();
                }
            });
        }

        private Optional<CredentialsModel> getDestinationCredentials() {
            return getLocationModel().getCredentials();
        }

        private Optional<CredentialsModel> getSourceCredentials() {
            return sourceCredentials;
        }

        /**
         * Connects to both ends before files move; each end uses its own credentials, old for the
         * source and requested for the destination.
         */
        @Override
        public void performPreMoveActions() {
            networkService.connectIfIsNetwork(source(), this::getSourceCredentials);
            networkService.connectIfIsNetwork(destination(), this::getDestinationCredentials);
        }

        /**
         * Disconnects in the same order as the connects, again with each end's own credentials.
         */
        @Override
        public void performPostMoveActions() {
            networkService.disconnectIfIsNetwork(source(), this::getSourceCredentials);
            networkService.disconnectIfIsNetwork(destination(), this::getDestinationCredentials);
        }
    }

    private class MoveDataLocation extends MoveLocationsModelLocation {
        /**
         * Built once per location, when the object is created, so history folders changed later
         * are not reflected.
         */
        final Predicate<AbsolutePath> dataPathMatcher = dataPathIncludes();

        MoveDataLocation(LocationModel locationModel) {
            super(DATA, locationModel);
        }

        @Override
        public boolean includeDirectory(Path directory, BasicFileAttributes attributes) {
            return dataPathMatcher.test(new AbsolutePath(directory));
        }

        @Override
        public boolean includeFile(Path path, BasicFileAttributes attributes) {
            return dataPathMatcher.test(new AbsolutePath(path));
        }

        @Override
        void stageSettingChange() {
            getLocationStore(getLocationType()).setLocation(locationSettingsService.getSettingStore(),
                    destination());
        }
    }

    private class MoveLogLocation extends MoveLocationsModelLocation {

        /**
         * Matched against the file name alone; for example, "app.log" and "app.log_summary" match,
         * and "app.txt" does not.
         */
        private final PathMatcher logFilePathMatcher = FileSystems.getDefault()
                .getPathMatcher("glob:*.{log,log_summary}");

        /**
         * Excludes names beginning with the listed prefixes; "service.log", "service-2.log" and
         * "ui.log_summary" all match here, since "log*" also covers "log_summary".
         */
        private final PathMatcher ignoreLogFilePathMatcher = FileSystems.getDefault()
                .getPathMatcher("glob:{service*,ui*,fsaccess*,datastoreagent*}.{log,log*}");

        MoveLogLocation(LocationModel locationModel) {
            super(LOGS, locationModel);
        }

        /**
         * A file moves only if it has a log extension and none of the excluded prefixes, so
         * "app.log" moves and "service.log" stays.
         */
        @Override
        public boolean includeFile(Path path, BasicFileAttributes attributes) {
            return logFilePathMatcher.matches(path.getFileName())
                    && !ignoreLogFilePathMatcher.matches(path.getFileName());
        }

        @Override
        void stageSettingChange() {
            // Changes only the in-memory settings store; the shared committer run by
            // persistLocations saves it to disk.
            getLocationStore(getLocationType()).setLocation(locationSettingsService.getSettingStore(),
                    destination());
        }
    }

    /**
     * Base for all three move types: it fixes source and destination when built, and by default
     * includes every file and directory.
     */
    private abstract class MoveLocationsModelLocation implements MoveLocationsModel.Location {
        private final LocationType locationType;
        private final LocationModel locationModel;
        private final Path sourceFolder;
        private final Path destinationFolder;

        MoveLocationsModelLocation(LocationType locationType, LocationModel locationModel) {
            this.locationType = locationType;
            this.locationModel = locationModel;
            // Taken from the current settings at creation, which happens before any staging, so it
            // stays the old folder even after persistLocations runs.
            this.sourceFolder = resolveFromSettings(locationType);
            // The raw requested path; validation already checked that it is absolute, and
            // LOCAL_COPY overrides destination() to resolve it.
            this.destinationFolder = Paths.get(locationModel.getDestinationPath());
        }

        @Override
        public boolean isMoveToDestinationRequested() {
            return locationModel.isMoveFilesToDestinationRequested();
        }

        @Override
        public Path source() {
            return sourceFolder;
        }

        public boolean includeDirectory(Path directory, BasicFileAttributes attributes) {
            return true;
        }

        public boolean includeFile(Path path, BasicFileAttributes attributes) {
            return true;
        }

        @Override
        public Path destination() {
            return destinationFolder;
        }

        @Override
        public LocationType getLocationType() {
            return locationType;
        }

        /**
         * Called once per location by persistLocations, before any committer runs.
         */
        abstract void stageSettingChange() throws IOException;

        LocationModel getLocationModel() {
            return locationModel;
        }
    }

    /**
     * An inner class so the constructor can use the factory's stringResource. The annotation marks
     * it with BAD_REQUEST and the given title key.
     */
    @RestResponseStatus(title = "locations.move.validation.error.title", code = HttpStatus.BAD_REQUEST)
    class LocationsException extends RuntimeException {

        private LocationsException(String key, LocationType type, Object... args) {
            // The message is formatted once at construction, with the type key in slot 0 and the
            // extra arguments after it.
            super(stringResource.format(key, toObjectArray(type.getKey(), args)));
        }
    }

    /**
     * Guards the backup history folder and reports nesting with its own message key.
     */
    private class BackupDataSubLocation extends DataSubLocation {
        private BackupDataSubLocation(BackupHistoryLocation location) {
            super(location);
        }

        @Override
        public LocationsException newSubfolderOf(LocationType type) {
            return new LocationsException("locations.move.new.0.folder.may.not.be.sub.of.history", type);
        }
    }

    /**
     * Guards the archive history folder and reports nesting with its own message key.
     */
    private class ArchiveDataSubLocation extends DataSubLocation {
        private ArchiveDataSubLocation(ArchiveHistoryLocation location) {
            super(location);
        }

        @Override
        public LocationsException newSubfolderOf(LocationType type) {
            return new LocationsException("locations.move.new.0.folder.may.not.be.sub.of.archives", type);
        }
    }

    /**
     * Holds a history-folder resolver and builds a test for whether a path lies inside that
     * folder; each subclass supplies its own rejection message.
     */
    private abstract class DataSubLocation {

        private final LocationPathResolver location;

        DataSubLocation(LocationPathResolver location) {
            this.location = location;
        }

        abstract LocationsException newSubfolderOf(LocationType type);

        /**
         * Each call resolves the folder again from the current settings store; the returned
         * predicate keeps that snapshot.
         */
        Predicate<AbsolutePath> matchSubOf() {
            final AbsolutePath path = new AbsolutePath(resolveFromSettings(location));
            return p -> p.isSubOf(path);
        }
    }

    /**
     * Runs every committer even after one fails, recording failure in a flag, so persistLocations
     * can try all saves before reporting one error.
     */
    class StagedSettingCommitterApplier {

        void apply(StagedSettingsCommitter committer) {
            try {
                committer.commitStagedSettings();
            } catch (IOException ex) {
                this.errorsDuringApply = true;
                LOGGER.error(stringResource.format("locations.move.settings.could.not.be.persisted"), ex);
            }
        }

        private boolean errorsDuringApply = false;

        public boolean hasErrors() {
            return this.errorsDuringApply;
        }
    }

    /**
     * Supplies connection handling for LOCAL_COPY moves and the test that a destination flagged as
     * network really is a network path.
     */
    interface NetworkService {
        void connectIfIsNetwork(Path path, Supplier<Optional<CredentialsModel>> credentials);

        void disconnectIfIsNetwork(Path path, Supplier<Optional<CredentialsModel>> credentials);

        boolean isNetworkPath(Path path);
    }

    /**
     * Saves staged settings; an IOException is caught and counted by StagedSettingCommitterApplier
     * instead of stopping the other committers.
     */
    private interface StagedSettingsCommitter {
        void commitStagedSettings() throws IOException;
    }
}
