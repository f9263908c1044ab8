/*
 * validateUserSettings throws on the first bad password it meets, while validatePath returns a
 * Success or Failure response carrying a localized message. validateDumpPaths and validateDirPaths
 * run validatePath through check, which stores a failing response in the caller's task map. Both
 * path checks stop at their first failure, so one call records at most one response.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.CapitaWhitespacePasswordException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Checks the user's Capita settings before they are saved or used: dump and directory paths must be
 * existing absolute folders, and passwords must not start or end with whitespace, which the Capita
 * tools cannot take on their command line.
 */
public class CapitaValidationService {
    private final StringResource strRes;
    private final FileService fileService;

    public CapitaValidationService(StringResource strRes, FileService fileService) {
        this.strRes = strRes;
        this.fileService = fileService;
    }

    /**
     * @throws CapitaWhitespacePasswordException if a server of an enabled module has such a password
     */
    public void validateUserSettings(CapitaModel model, Set<CapitaModule> enabledModules) {
        // Only enabled modules are checked, and an enabled module with no user settings is
        // skipped.
        for (CapitaModule module : enabledModules) {
            CapitaUserModuleModel userModule = model.getUser().get(module);
            if (userModule == null) {
                continue;
            }
            for (CapitaUserServerModel server : userModule.getServers()) {
                Optional<String> password = Optional.ofNullable(server.getAuthenticationModel())
                        .flatMap(authentication -> authentication.getCredentials())
                        .map(credentials -> credentials.getPassword());
                // trim drops leading and trailing characters up to U+0020, so " pw" fails here
                // while "p w" passes.
                if (password.isPresent() && !password.get().equals(password.get().trim())) {
                    throw new CapitaWhitespacePasswordException(MessageFormat.format(
                            strRes.getString("capita.password.whitespace.0"), server.getServer().orElse(server.getId().toString())));
                }
            }
        }
    }

    public Response validatePath(String path) {
        // Paths.get throws InvalidPathException for a string the platform cannot parse as a path.
        Path folder = Paths.get(path);
        // Relative paths are rejected before the file system is asked about the folder.
        if (folder.isAbsolute() && fileService.isDirectory(folder)) {
            return new Response.Success(MessageFormat.format(strRes.getString("capita.path.valid.0"), path));
        }
        return new Response.Failure(MessageFormat.format(strRes.getString("capita.path.invalid.0"), path));
    }

    /**
     * Records the first invalid server dump path of the module under DUMP_LOCATION_VALIDATION.
     */
    public boolean validateDumpPaths(CapitaModel model, CapitaModule module, Map<CapitaTask, Response> tasks) {
        CapitaUserModuleModel userModule = model.getUser().get(module);
        // A module with no user settings counts as valid.
        if (userModule == null) {
            return true;
        }
        for (CapitaUserServerModel server : userModule.getServers()) {
            // A server without its own dump path passes here; dumping then falls back to the
            // discovered dump path.
            if (server.getDumpPath().isPresent() && !check(server.getDumpPath().get(), tasks)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the first invalid path of a selected directory under DUMP_LOCATION_VALIDATION.
     */
    public boolean validateDirPaths(CapitaModel model, CapitaModule module, Map<CapitaTask, Response> tasks) {
        CapitaUserModuleModel userModule = model.getUser().get(module);
        if (userModule == null) {
            return true;
        }
        for (CapitaUserDirectoryModel directory : userModule.getDirectories().values()) {
            // Unselected directories are not checked, even when their path is invalid.
            if (directory.isSelected() && directory.getPath().isPresent() && !check(directory.getPath().get(), tasks)) {
                return false;
            }
        }
        return true;
    }

    private boolean check(String path, Map<CapitaTask, Response> tasks) {
        Response response = validatePath(path);
        // Only failures are written, and a later failure replaces the response stored under the
        // same key.
        if (!response.isSuccess()) {
            tasks.put(CapitaTask.DUMP_LOCATION_VALIDATION, response);
        }
        return response.isSuccess();
    }
}
