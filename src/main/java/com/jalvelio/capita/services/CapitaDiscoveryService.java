/*
 * Finds the SIMS and FMS installation settings on disk and turns them into a discovered base
 * model. buildModel starts from the model's path or the WINDIR environment variable and reads
 * SIMS.ini there. It then looks up connect.ini and FMSConnect.ini in the directories SIMS.ini
 * names, following each file's redirect chain to its last file. Every value read is stored in the
 * shared properties map, which buildModule, setToolPath and createDatabases later read, so
 * discovery must finish before any module is built. Ids of servers and databases already in the
 * model are reused, so rediscovery keeps their identity.
 */
package com.jalvelio.capita.services;

import static com.jalvelio.dto.capita.CapitaState.DISCOVERED;

import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.capita.handlers.FMSIniParser;
import com.jalvelio.capita.handlers.SIMSIniParser;
import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaDiscoveryService {

  private static final Logger LOGGER = LoggerFactory.getLogger(CapitaDiscoveryService.class);
  private final StringResource stringResource;
  private final FileService fileService;
  private final ApplicationStoragePath applicationStoragePath;
  private final String simsAttach = "simsAttach";
  private final String fmsAttach = "fmsAttach";

  /**
   * Shared scratch state between the parsing steps and the model-building steps. Keys are
   * simsAttach, simsShare, fmsShare, fmsAttach and the server and database keys made by
   * loadConnectIniDefaults; for example, prefix "sims" gives simsServer and simsDatabase. Entries
   * are only put, never removed, so a value found by an earlier buildModel call on the same
   * instance stays in place if a later run no longer finds it.
   */
  Map<String, String> properties = Maps.newHashMap();

  public CapitaDiscoveryService(
      final StringResource stringResource,
      final FileService fileService, final ApplicationStoragePath applicationStoragePath) {
    this.stringResource = stringResource;
    this.fileService = fileService;
    this.applicationStoragePath = applicationStoragePath;
  }

  /**
   * Fallback search root for SIMS.ini when the model carries no path; System.getenv returns null
   * when the variable is unset.
   */
  private String getWindowsDirectory() {
    return System.getenv("WINDIR");
  }

  /**
   * Turns an absent SIMS.ini into a FileNotFoundException, which buildModel catches as an
   * IOException and reports as a failed discovery task.
   */
  File searchSIMSIni(final String simsPath) throws FileNotFoundException {
    final Optional<File> simsIni = loadFile("SIMS.ini", simsPath);
    if (!simsIni.isPresent()) {
      throw new FileNotFoundException(stringResource.getString("capita.sims.ini.missing"));
    }
    return simsIni.get();
  }

  /**
   * The order matters: SIMS.ini is parsed first because its values supply both the attach defaults
   * and the directories where connect.ini and FMSConnect.ini are searched. A missing or unreadable
   * SIMS.ini ends discovery with an IOException; missing connect files do not.
   */
  void initiateDiscovery(final String simsPath, final IssueHandler issueHandler) throws IOException {
    final SIMSIniParser iniParser = new SIMSIniParser();

    final File simsIniFile = searchSIMSIni(simsPath);
    iniParser.load(simsIniFile);
    loadSimsDefaults(iniParser);
    findSimsConnectIni(iniParser, issueHandler);
    findFmsConnectIni(iniParser, issueHandler);
  }

  /**
   * Copies each optional SIMS.ini value into properties only when present, so an absent value
   * leaves any earlier entry untouched.
   */
  private void loadSimsDefaults(final SIMSIniParser iniParser) {
    iniParser.getSimsDB_Attach().ifPresent(value -> {
      String previous = properties.put("simsAttach", value);
    });

    iniParser.getSIMS_SharedDirectory().ifPresent(value -> {
      String previous = properties.put("simsShare", value);
    });

    iniParser.getFMS_ConnectDirectory().ifPresent(value -> {
      String previous = properties.put("fmsShare", value);
    });

    iniParser.getFMS_DB_Attach().ifPresent(value -> {
      String previous = properties.put("fmsAttach", value);
    });
  }

  /**
   * Searches the SIMS .NET directory named in SIMS.ini; if that setting or the file is absent,
   * this step records no sims server or database.
   */
  private void findSimsConnectIni(final SIMSIniParser iniParser, final IssueHandler issueHandler) {
    final String searchFileName = "connect.ini";
    final Optional<String> simsDotNetDirectory = iniParser.getSIMS_DotNetDirectory();
    if (simsDotNetDirectory.isPresent()) {
      LOGGER.debug(MessageFormat.format(
          stringResource.getString("capita.debug.searching.connect.0"), simsDotNetDirectory.get()));
      final Optional<File> foundFile = loadFile(searchFileName, simsDotNetDirectory.get());
      foundFile.ifPresent(file -> followRedirects(file, searchFileName, issueHandler));
    }


  }

  /**
   * Same search for the FMS side, in the FMS connect directory from SIMS.ini; loadSimsDefaults
   * also stores that directory as fmsShare.
   */
  private void findFmsConnectIni(final SIMSIniParser iniParser, final IssueHandler issueHandler) {
    final String searchFileName = "FMSConnect.ini";
    final Optional<String> FMSConnectDirectory = iniParser.getFMS_ConnectDirectory();
    if (FMSConnectDirectory.isPresent()) {
      LOGGER.debug(MessageFormat.format(
          stringResource.getString("capita.debug.searching.fms.connect.0"), FMSConnectDirectory.get()));
      final Optional<File> foundFile = loadFile(searchFileName, FMSConnectDirectory.get());

      foundFile.ifPresent(file -> followRedirects(file, searchFileName, issueHandler));
    }

  }

  /**
   * Joins and normalizes before checking, so path /a/b/../c with SIMS.ini becomes /a/c/SIMS.ini.
   * Returns empty instead of throwing when the file is missing, and each caller decides whether
   * that is an error.
   */
  Optional<File> loadFile(final String fileName, final String path) {
    final Path iniPath = Paths.get(path, fileName).normalize();
    if (!fileService.exists(iniPath)) {
      LOGGER.debug(MessageFormat.format(
          stringResource.getString("capita.debug.not.found.ini.file.0"), iniPath));
      return Optional.empty();
    }

    LOGGER.debug(MessageFormat.format(
        stringResource.getString("capita.debug.found.ini.file.0"), iniPath));
    return Optional.of(iniPath.toFile());
  }

  /**
   * Follows redirect entries from one connect file to the next and loads server and database
   * defaults from the last file reached. For example, connect.ini in A redirecting to B, whose
   * connect.ini has no redirect, ends after one redirect and reads B. With A pointing to B and B
   * back to A, B and then A are recorded; the next step sees B again, raises a circular-reference
   * warning and stops with A as the file read. A redirect to a directory without the file stops
   * the chain at the current file.
   */
  void followRedirects(
      final File file, final String searchFileName, final IssueHandler issueHandler) {


    final Set<String> redirectList = Sets.newHashSet();
    File iniFile = file;
    try {
      int redirectCount = 0;
      Optional<String> redirectPath;

      do {
        final SIMSIniParser iniParser = new SIMSIniParser();
        iniParser.load(iniFile);

        redirectPath = iniParser.getRedirectPath();
        if (redirectPath.isPresent()) {
          final String path = redirectPath.get();

          // redirectList holds only redirect targets, not the starting directory, so a loop is
          // caught when a target repeats, one step after the chain returns to the start.
          if (redirectList.contains(path)) {
            final Issue issue = Issue.warning("capita.circular.reference.found.0", searchFileName);
            issueHandler.handle(issue);
            LOGGER.warn(issue.format(stringResource));
            break;
          }

          LOGGER.debug(MessageFormat
              .format(stringResource.getString("capita.debug.redirect.to.0"), path));
          final Optional<File> foundFile = loadFile(searchFileName, path);
          if (!foundFile.isPresent()) {
            break;
          }

          redirectList.add(path);
          redirectCount++;
          final File found = foundFile.get();
          // Parsing the found file here sets redirectPath for the while condition; the next pass
          // parses the same file again with a fresh parser before acting on it.
          iniParser.load(found);
          redirectPath = iniParser.getRedirectPath();
          iniFile = found;
        }

      } while (redirectPath.isPresent());


      LOGGER.debug(
          MessageFormat.format(stringResource.getString("capita.debug.number.redirects.0"), redirectCount));
      // The parser is chosen by the name of the first file, case-insensitively, while the values
      // come from iniFile, the last file reached in the chain.
      if (file.getName().equalsIgnoreCase("connect.ini")) {
        loadConnectIniDefaults(new SIMSIniParser(), iniFile, "sims");
      }

      if (file.getName().equalsIgnoreCase("FMSConnect.ini")) {
        loadConnectIniDefaults(new FMSIniParser(), iniFile, "fms");
      }

    } catch (IOException e) {
      LOGGER.error(stringResource.getString("capita.error.parsing.file.0"),
          file.getAbsolutePath(), e);
    }
  }

  /**
   * key is the property prefix; the parser passed in, SIMSIniParser or FMSIniParser, supplies the
   * server and database names through its own getServerName and getDatabaseName.
   */
  void loadConnectIniDefaults(final SIMSIniParser iniParser, final File file, final String key) {
    try {
      iniParser.load(file);
      iniParser.getServerName().ifPresent(value -> {
        String previous = properties.put(key + "Server", value);
      });

      iniParser.getDatabaseName().ifPresent(value -> {
        String previous = properties.put(key + "Database", value);
      });
    } catch (IOException e) {
      LOGGER.error(stringResource.getString("capita.error.parsing.file.0"), file.getAbsolutePath(), e);
    }
  }


  /**
   * Runs discovery and builds the three discovered modules. On success a Success response for
   * DISCOVERY is put into tasks; on any IOException a Failure is put instead and an empty map is
   * returned, so callers get either all of SIMS, FMS and DISCOVER or none.
   */
  Map<CapitaModule, CapitaBaseModuleModel> buildModel(
      final CapitaModel model,
      final IssueHandler issueHandler,
      final Map<CapitaTask, Response> tasks) {


    // Optional.ofNullable lets a null model path fall back to WINDIR.
    final String searchPath = Optional.ofNullable(model.getPath()).orElse(getWindowsDirectory());
    try {

      initiateDiscovery(searchPath, issueHandler);

      final String message = MessageFormat.format(
          stringResource.getString("capita.sims.ini.file.found.0"), searchPath);

      LOGGER.info(message);
      tasks.put(CapitaTask.DISCOVERY, new Response.Success(message));

    } catch (IOException ex) {
      final String message = MessageFormat.format(
          stringResource.getString("capita.sims.ini.file.not.found.0"), searchPath);
      LOGGER.debug(message);
      tasks.put(CapitaTask.DISCOVERY, new Response.Failure(message));
      return ImmutableMap.of();
    }

    // One timestamp is taken so every module, server, database and directory built in this run
    // carries the same discovered date.
    Instant date = Instant.now();

    // Only SIMS gets the SHARED and DMS directories; FMS is built with addDirectories false and so
    // has none.
    final String simsServer = "simsServer";
    final String simsDatabase = "simsDatabase";
    final CapitaBaseModuleModel sims = buildModule(model, CapitaModule.SIMS, simsServer, simsAttach, simsDatabase, CapitaModule.SIMS
        .getToolName(), true, date);

    final String fmsServer = "fmsServer";
    final String fmsDatabase = "fmsDatabase";
    final CapitaBaseModuleModel fms = buildModule(model, CapitaModule.FMS, fmsServer, fmsAttach, fmsDatabase, CapitaModule.FMS
        .getToolName(), false, date);

    // DISCOVER has no servers or directories, and its tool path is resolved against the SIMS
    // attach directory.
    final CapitaBaseModuleModel discover = buildDiscover(simsAttach, date);

    return ImmutableMap.of(
        CapitaModule.SIMS, sims,
        CapitaModule.FMS, fms,
        CapitaModule.DISCOVER, discover
    );

  }

  /**
   * server, attach and database are property keys, not values; they are looked up in properties
   * here and in setToolPath and createDatabases.
   */
  private CapitaBaseModuleModel buildModule(final CapitaModel model, final CapitaModule capitaModule, final String server, final String attach, final String database, final String tool, final boolean addDirectories, final Instant date) {
    final Optional<String> toolPath = setToolPath(attach, tool);
    final Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories =
            getDirectories(addDirectories, date);

    final Set<CapitaBaseServerModel> servers;

    final String serverName = properties.get(server);

    // A missing or empty server name gives an empty server set, so no database is created for that
    // module either.
    if (Strings.isNullOrEmpty(serverName)) {
      servers = Collections.emptySet();
    } else {
      // Existing base and user entries for the same server name are looked up only to carry their
      // ids forward into the rebuilt server.
      final Optional<CapitaBaseModuleModel> baseModule = CapitaUtils.getBaseModule(model, capitaModule);
      final Optional<CapitaBaseServerModel> capitaBaseServerModel = baseModule.flatMap(module -> CapitaUtils.getBaseServerModel(module.getServers(), serverName));

      final Optional<CapitaUserModuleModel> userModule = CapitaUtils.getUserModule(model, capitaModule);
      final Optional<CapitaUserServerModel> capitaUserServerModel = userModule.flatMap(module -> CapitaUtils.getUserServerModel(module.getServers(), serverName));

      servers = Collections.singleton(createServer(capitaBaseServerModel, capitaUserServerModel, database, serverName, date));
    }

    return CapitaBaseModuleModel.builder()
        .discoveredDate(date)
        .state(DISCOVERED)
        .toolPath(toolPath.orElse(null))
        .servers(servers)
        .directories(directories)
        .build();
  }

  private CapitaBaseModuleModel buildDiscover(final String attach, final Instant date) {
    final Optional<String> toolPath = setToolPath(attach, CapitaModule.DISCOVER.getToolName());
    return CapitaBaseModuleModel.builder()
        .discoveredDate(date)
        .state(DISCOVERED)
        .toolPath(toolPath.orElse(null))
        .build();
  }


  /**
   * Resolves the tool file name inside the attach directory and makes the result absolute; with no
   * attach value recorded the tool path stays absent and buildModule stores null.
   */
  private Optional<String> setToolPath(final String Attach, final String tool) {
    final String attachPath = properties.get(Attach);
    if (attachPath != null) {
      return Optional.of(Paths.get(attachPath).resolve(tool).toAbsolutePath().toString());
    }
    return Optional.empty();
  }

  /**
   * The dump path is always the absolute application storage path, whichever server was found.
   */
  private CapitaBaseServerModel createServer(final Optional<CapitaBaseServerModel> baseServer, final Optional<CapitaUserServerModel> userServer, final String database, final String server, final Instant date) {
    final UUID serverId = determineServerId(baseServer, userServer);
    final Set<CapitaBaseDatabaseModel> databases = createDatabases(baseServer, userServer, database, date);

    return CapitaBaseServerModel.builder()
        .discoveredDate(date)
        .state(DISCOVERED)
        .id(serverId)
        .server(server)
        .dumpPath(applicationStoragePath.getPath().toAbsolutePath().toString())
        .databases(databases)
        .build();
  }

  /**
   * Yields at most one database, named by the properties entry for the database key, and none when
   * that entry is null or empty.
   */
  private Set<CapitaBaseDatabaseModel> createDatabases(final Optional<CapitaBaseServerModel> baseServer, final Optional<CapitaUserServerModel> userServer,
                                                       final String database, final Instant date) {
    final String databaseName = properties.get(database);
    if (Strings.isNullOrEmpty(databaseName)) {
      return Collections.emptySet();
    }

    final CapitaBaseDatabaseModel.Builder databaseBuilder = CapitaBaseDatabaseModel.builder()
        .id(determineDatabaseId(baseServer, userServer, databaseName))
        .discoveredDate(date)
        .state(DISCOVERED)
        .name(databaseName);
    return Collections.singleton(databaseBuilder.build());
  }

  /**
   * Id precedence is the base server model first, then the user server model, then the shared
   * DEFAULT_DISCOVERED_ID, so every server not yet in the model gets that same default id.
   */
  private UUID determineServerId(final Optional<CapitaBaseServerModel> baseServer, final Optional<CapitaUserServerModel> userServer) {
    final UUID id;
    if (baseServer.isPresent()) {
      id = baseServer.get().getId();
    } else if (userServer.isPresent()) {
      id = userServer.get().getId();
    } else {
      id = CapitaBaseServerModel.DEFAULT_DISCOVERED_ID;
    }
    return id;
  }


  /**
   * Same precedence as for servers, but matched by database name within each server's databases; a
   * base server without that database still falls through to the user server.
   */
  private UUID determineDatabaseId(final Optional<CapitaBaseServerModel> baseServer, final Optional<CapitaUserServerModel> userServer, final String databaseName) {
    if (baseServer.isPresent()) {
      final Optional<CapitaBaseDatabaseModel> baseDatabaseModel =
              CapitaUtils.getBaseDatabaseModel(baseServer.get().getDatabases(), databaseName);
      if (baseDatabaseModel.isPresent()) {
        return baseDatabaseModel.get().getId();
      }
    }
    if (userServer.isPresent()) {
      final Optional<CapitaUserDatabaseModel> userDatabaseModel =
              CapitaUtils.getUserDatabaseModel(userServer.get().getDatabases(), databaseName);
      if (userDatabaseModel.isPresent()) {
        return userDatabaseModel.get().getId();
      }
    }

    return CapitaBaseDatabaseModel.DEFAULT_DISCOVERED_ID;
  }

  /**
   * Each directory starts at its enum's default path with the run's timestamp; passing false gives
   * an empty map.
   */
  private Map<CapitaDirectoryId, CapitaBaseDirectoryModel> getDirectories(final boolean addDirectories, final Instant date) {
    if (addDirectories) {
      return ImmutableMap.of(
          CapitaDirectoryId.SHARED, new CapitaBaseDirectoryModel(
              Optional.of(date), DISCOVERED, CapitaDirectoryId.SHARED.getDefaultPath()),
          CapitaDirectoryId.DMS, new CapitaBaseDirectoryModel(
              Optional.of(date), DISCOVERED, CapitaDirectoryId.DMS.getDefaultPath())
      );
    }
    return Collections.emptyMap();
  }
}
