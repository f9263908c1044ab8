/*
 * Maps a location type to the AccessAspect that the location must pass. Impl is a Spring component
 * whose bean methods build FileTesterService access checks bound to the injected service. It
 * combines write and folder-create checks, publishes aliases under qualifiers, and registers the
 * provider as a lambda that chooses between the write-only and the combined check.
 */
package com.jalvelio.service.locations;

import static com.jalvelio.common.file.FileTesterService.composedAccess;

import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.file.FileTesterService.AccessAspect;
import com.jalvelio.common.file.FileTesterService.FileReadAccess;
import com.jalvelio.common.file.FileTesterService.FileWriteAccess;
import com.jalvelio.common.file.FileTesterService.FolderCreateAccess;
import com.jalvelio.common.locations.LocationType;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * A component that provides a way to obtain an AccessAspect instance containing all aspects in
 * which the requested location needs to be accessible. The specific composition is entirely up to
 * the implementation, i.e. based on the location type.
 */
public interface LocationAccessAspectProvider {

  /**
   * Returns the set of checks the location must satisfy; callers get a single AccessAspect even
   * when it combines several checks.
   */
  AccessAspect getAccessAspectFor(LocationType locationType);

  @Component
  class Impl {

    private final FileTesterService fileTesterService;

    Impl(FileTesterService fileTesterService) {
      this.fileTesterService = fileTesterService;
    }

    @Bean
    @Qualifier("FileReadAccess")
    public FileReadAccess fileReadAccess() {
      // The qualified new creates the inner-class instance bound to this particular
      // FileTesterService.
      return fileTesterService.new FileReadAccess();
    }

    @Bean
    @Qualifier("FileWriteAccess")
    public FileWriteAccess fileWriteAccess() {
      return fileTesterService.new FileWriteAccess();
    }

    @Bean
    @Qualifier("FolderCreateAccess")
    public FolderCreateAccess folderCreateAccess() {
      return fileTesterService.new FolderCreateAccess();
    }

    @Bean
    @Qualifier("FileWriteAndFolderCreateAccess")
    public AccessAspect fileWriteAndFolderCreateAccess(FileWriteAccess fileWriteAccess,
        FolderCreateAccess folderCreateAccess) {
      // Spring resolves the two parameters from the beans above by type, so the combined check
      // requires both write access and the ability to create folders.
      return composedAccess(
          fileWriteAccess,
          folderCreateAccess);
    }

    @Bean
    @Qualifier("LocalCopyFileAccessAspect")
    public AccessAspect localCopyFileAccessAspect(
        @Qualifier("FileWriteAndFolderCreateAccess") AccessAspect fileWriteAndFolderCreateAccess) {
      // Returns the injected combined instance unchanged, so this qualifier is an alias for the
      // same object, not a new check.
      return fileWriteAndFolderCreateAccess;
    }

    @Bean
    @Qualifier("SnapshotFileAccessAspect")
    public AccessAspect snapShotFileAccessAspect(
        @Qualifier("FileWriteAccess") FileWriteAccess fileWriteAccess) {
      // Also an alias: snapshot locations get the very FileWriteAccess instance, with no
      // folder-create check.
      return fileWriteAccess;
    }

    @Bean
    public LocationAccessAspectProvider locationAccess(
        @Qualifier("FileWriteAccess") AccessAspect writeAccess,
        @Qualifier("FileWriteAndFolderCreateAccess") AccessAspect fileWriteAndFolderCreateAccess) {

      // Switching on a null locationType throws NullPointerException. Every type except LOGS,
      // including any enum constant added later, falls to default and gets the combined write and
      // folder-create check.
      return (final LocationType locationType) -> {
            switch (locationType) {
              /*
                Log folder is okay to be checked for write access only.
               */
              case LOGS:
                return writeAccess;
              default:
                return fileWriteAndFolderCreateAccess;
            }
          };
    }
  }
}
