/*
 * Exposes backup-index cache information under "/cache" and delegates all work to
 * BackupCacheService. A GET returns the index count and size, and a POST asks the service to touch
 * the backup index for a given instant.
 */
package com.jalvelio.agentservice.web.cache;

import com.jalvelio.backup.BackupCacheService;
import com.jalvelio.dto.cache.IndexInfoDto;

import java.io.IOException;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cache")
public class CacheController {

    private final BackupCacheService backupCacheService;

    @Autowired
    CacheController(BackupCacheService backupCacheService) {
        this.backupCacheService = backupCacheService;
    }

    @RequestMapping(value = "/indexSettings", method = RequestMethod.GET)
    public ResponseEntity<IndexInfoDto> getIndexInfo() throws IOException {

        // Count and size come from two separate service calls and are packed into one
        // IndexInfoDto. An IOException from either call propagates out of the handler.
        IndexInfoDto infoDto = new IndexInfoDto(backupCacheService.getIndexCount(), backupCacheService.getIndexSize());

        return ResponseEntity.ok(infoDto);
    }

    @RequestMapping(value = "/backupIndex/{date}/touch", method = RequestMethod.POST)
    public ResponseEntity<Boolean> touchIndex(@PathVariable("date") Instant date) {
        return ResponseEntity.ok(backupCacheService.touchBackupIndex(date));
    }
}
