/*
 * Brings a path's owner, group and permission bits in line with the POSIX metadata of its matched
 * pattern by running the chown and chmod commands found on the search path. apply reads the
 * current attributes first and runs each command only when its part differs, so entries that are
 * already correct are left untouched. Owner and group may contain variables, which are resolved
 * through the shared interpolator before comparing. Command failures and I/O errors are logged,
 * never thrown, so one bad entry does not stop the walk.
 */
package com.jalvelio.backup5.updater.fsmetaapply;

import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.Executor;
import com.jalvelio.backup5.updater.util.FileSystemOps;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Which;
import com.talrotro.shared.fsmeta.Variables;
import com.talrotro.shared.fsmeta.model.LocationName;
import com.talrotro.shared.fsmeta.model.Pattern;
import com.talrotro.shared.fsmeta.model.PatternType;
import com.talrotro.shared.fsmeta.model.PosixMeta;
import com.talrotro.shared.util.StringInterpolator;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

/** Applies POSIX metadata to files. */
public class PosixMetaApplicator implements Applicator {
  /**
   * Locations of the commands, resolved once by createApplicator.
   */
  private final Path chmodCommand;
  private final Path chownCommand;
  private final Executor executor;
  private final FileSystemOps fsOps;
  private final Logger log;
  private final StringInterpolator<Variables> vars;

  private PosixMetaApplicator(
      Path chmodCommand,
      Path chownCommand,
      Executor executor,
      FileSystemOps fsOps,
      Logger log,
      StringInterpolator<Variables> vars) {
    this.chmodCommand = chmodCommand;
    this.chownCommand = chownCommand;
    this.executor = executor;
    this.fsOps = fsOps;
    this.log = log;
    this.vars = vars;
  }

  /**
   * The only way to create an instance: fails with NoSuchFileException naming the first of chmod
   * or chown that which cannot find.
   */
  public static PosixMetaApplicator createApplicator(
      Which which,
      Executor executor,
      FileSystemOps fsOps,
      Logger logger,
      StringInterpolator<Variables> vars)
      throws NoSuchFileException {
    Path chmod = which.which("chmod").orElseThrow(() -> new NoSuchFileException("chmod"));
    Path chown = which.which("chown").orElseThrow(() -> new NoSuchFileException("chown"));
    return new PosixMetaApplicator(chmod, chown, executor, fsOps, logger, vars);
  }

  @Override
  public void apply(Path path, LocationName locationName, Pattern pattern)
      throws InterruptedException {
    // Patterns without POSIX metadata leave the path as it is.
    if (!pattern.getPosixMeta().isPresent()) {
      return;
    }
    PosixMeta meta = pattern.getPosixMeta().get();
    String owner = vars.interpolate(meta.getOwner());
    String group = vars.interpolate(meta.getGroup());
    try {
      // Links are followed, so the attributes read are those of the target that chown and chmod
      // change.
      PosixFileAttributeView view =
          this.fsOps.getFileAttributeView(
              path, PosixFileAttributeView.class);
      // A null view means no POSIX attributes are available; the error is logged and nothing is
      // changed.
      if (null != view) {
        PosixFileAttributes attrs = view.readAttributes();
        // Owner and group are compared by name, and a difference in either reruns chown with both,
        // as owner:group.
        if (!attrs.owner().getName().equals(owner) || !attrs.group().getName().equals(group)) {
          updateOwnership(path, locationName, pattern.getType(), owner, group);
        }
        // Compares against the nine-character form such as rwxr-x---, so the mode is only left
        // alone when getMode uses that same form.
        if (!meta.getMode().equals(PosixFilePermissions.toString(attrs.permissions()))) {
          updatePermissions(path, locationName, pattern.getType(), meta);
        }
      } else {
        this.log.error(
            "Error applying posix metadata to {0} {1} {2}: {3}",
            locationName.toString().toLowerCase(),
            pattern.getType().toString().toLowerCase(),
            path,
            "Cannot get posix file attributes");
      }
    } catch (IOException ex) {
      // Read or exec failures are logged with the path and swallowed so the walk continues; only
      // InterruptedException leaves this method.
      this.log.error(
          "Error applying posix metadata to "
              + locationName.toString().toLowerCase()
              + " "
              + pattern.getType().toString().toLowerCase()
              + " "
              + path,
          ex);
    }
  }

  private void updateOwnership(Path p, LocationName locationName, PatternType type,
                               String owner, String group)
      throws IOException, InterruptedException {
    ExecResult chownResult =
        this.executor.exec(this.log,
                           this.chownCommand.toString(), owner + ":" + group, p.toString());
    // A non-zero exit is reported with the code and the command output, but nothing is thrown.
    if (chownResult.getReturnCode() != 0) {
      this.log.error(
          "Error setting ownership {0}:{1} on {2} {3} {4}: ({5}) {6}",
          owner, group, locationName.toString().toLowerCase(), type.toString().toLowerCase(), p,
          chownResult.getReturnCode(), chownResult.getOutput());
    } else {
      this.log.info("Set ownership {0}:{1} on {2} {3} {4}",
                    owner, group, locationName.toString().toLowerCase(), type.toString().toLowerCase(), p);
    }
  }

  private void updatePermissions(Path p, LocationName locationName, PatternType type, PosixMeta meta)
      throws IOException, InterruptedException {
    ExecResult chmodResult =
        this.executor.exec(this.log, this.chmodCommand.toString(),
                           Integer.toString(meta.getNumericMode(), 8), p.toString());
    if (chmodResult.getReturnCode() != 0) {
      this.log.error(
          "Error setting mode {0} on {1} {2} {3}: ({4}) {5}",
          meta.getMode(), locationName, type.toString().toLowerCase(), p,
          chmodResult.getReturnCode(), chmodResult.getOutput());
    } else {
      this.log.info("Set mode {0} on {1} {2} {3}",
                    meta.getMode(), locationName, type.toString().toLowerCase(), p);
    }
  }
}
