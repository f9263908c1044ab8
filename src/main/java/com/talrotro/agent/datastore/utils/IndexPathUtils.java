/*
 * Builds filesystem paths under the configured index root, laid out as root/account/scan/index,
 * and checks whether every scan directory inside a given directory carries valid meta info.
 */
package com.talrotro.agent.datastore.utils;

import com.talrotro.agent.datastore.config.DatabaseConfig;
import com.talrotro.agent.datastore.services.MetaInfoService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class IndexPathUtils {

    public static Path indexPath(String accountGuid, String scanId, String indexName) {
        return Paths.get(DatabaseConfig.getIndexPath())
                .resolve(accountGuid)
                .resolve(scanId)
                .resolve(indexName);
    }

    public static Path scansPath(String accountGuid) {
        return Paths.get(DatabaseConfig.getIndexPath())
                .resolve(accountGuid);
    }

    public static boolean scanPathValid(Path datePath, MetaInfoService metaInfoService) throws RuntimeException{
        try (Stream<Path> stream = Files.list(datePath))
        {
            // Plain files are skipped, and a directory with no meta info counts as invalid; a
            // directory with no subdirectories yields true because allMatch is true on an empty
            // stream.
            return stream.filter(file -> file.toFile().isDirectory())
                    .allMatch(file -> metaInfoService.getMetaInfo(file).map(info -> info.getState().isValid()).orElse(false));
        }
        catch (IOException ex)
        {
            // A failure to list the directory surfaces as an unchecked exception rather than as
            // false.
            throw new RuntimeException(ex);
        }
    }
}
