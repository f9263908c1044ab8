/*
 * Applies the filesystem metadata described by an FsMeta. Each location whose condition holds for
 * the platform tags is mapped to a base directory, and that tree is walked, following links, with
 * an ApplyVisitor that hands matching entries to the configured applicators. setupVariables builds
 * the interpolator holding the install, config and, on Mac and Linux, group values; it must exist
 * before any applicator that holds it is created, as main does. main wires everything for a fixed
 * Linux tag set and one POSIX applicator.
 */
package com.jalvelio.backup5.updater.fsmetaapply;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.DefaultAppLocations;
import com.jalvelio.backup5.updater.util.DefaultFileSystemOps;
import com.jalvelio.backup5.updater.util.FileSystemOps;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.util.PrintLogger;
import com.jalvelio.backup5.updater.util.Util;
import com.jalvelio.backup5.updater.util.Which;
import com.talrotro.shared.fsmeta.FsMetaIO;
import com.talrotro.shared.fsmeta.Variables;
import com.talrotro.shared.fsmeta.model.FsMeta;
import com.talrotro.shared.fsmeta.model.Location;
import com.talrotro.shared.fsmeta.model.Tag;
import com.talrotro.shared.util.JsonParseException;
import com.talrotro.shared.util.StringInterpolator;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileVisitOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FsMetaApplicator {
  private static final String DEFAULT_GROUP_NAME = "backuppro";

  private final AppLocations appLocations;
  private final FileSystemOps fsOps;
  private final Logger log;
  private final List<Applicator> applicators;
  /**
   * Only locations whose condition evaluates true against these tags are applied.
   */
  private final Set<Tag> tags;

  /**
   * Creates a new applicator instance.
   *
   * @param appLocations instance for locating directories used by the app
   * @param fsOps file system operations
   * @param tags platform tags
   * @param log logger instance for warning and error messages
   */
  public FsMetaApplicator(
      AppLocations appLocations,
      FileSystemOps fsOps,
      Set<Tag> tags,
      Logger log,
      List<Applicator> applicators) {
    this.appLocations = appLocations;
    this.fsOps = fsOps;
    this.tags = tags;
    this.log = log;
    this.applicators = applicators;
  }

  /** Set up the {@link Variables} with values appropriate to the OS. */
  public static StringInterpolator<Variables> setupVariables(AppLocations appLocations, Os os) {
    StringInterpolator<Variables> vars = new StringInterpolator<>(Variables.class);
    vars.set(Variables.INSTALL_DIR, appLocations.getInstallDir().toString());
    vars.set(Variables.CONFIG_DIR, appLocations.getConfigDir().toString());
    switch (os) {
      case MAC:
      case LINUX:
        vars.set(
            Variables.GROUP, appLocations.getGroup().orElse(FsMetaApplicator.DEFAULT_GROUP_NAME));
        break;

      case WINDOWS:
        // no group used on Windows
        break;

      default:
        // Any Os value other than the three handled ends with an AssertionError.
        throw new AssertionError("Unimplemented OS " + os);
    }
    return vars;
  }

  /**
   * Applies all metadata in the provided {@link FsMeta} instance.
   *
   * @throws JsonParseException on error processing code in the metadata
   */
  public void applyFsMeta(FsMeta meta) throws JsonParseException {
    // Locations are processed in list order. A JsonParseException raised in this loop propagates
    // and leaves the remaining locations unapplied, while a walk IOException is logged and the
    // next location is tried.
    for (Location loc : meta.getLocations()) {
      if (!loc.getCondition().eval(this.tags)) {
        continue;
      }
      // Resolved outside the try, so an AssertionError from getBaseDir is not caught here.
      Path base = getBaseDir(loc);
      try {
        ApplyVisitor visitor = new ApplyVisitor(base, loc, this.log, this.applicators);
        EnumSet<FileVisitOption> options = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
        // Bounds the walk to 64 levels below base, which also limits how deep followed links can
        // lead.
        int maxDepth = 64;
        this.fsOps.walkFileTree(base, options, maxDepth, visitor);
      } catch (IOException ex) {
        this.log.warn("Error walking files from " + base, ex);
      }
    }
  }

  private Path getBaseDir(Location loc) {
    switch (loc.getName()) {
      case ABSOLUTE:
        // An ABSOLUTE location must carry its own base path; without one this fails instead of
        // guessing.
        if (!loc.getBase().isPresent()) {
          throw new AssertionError();
        }
        return Paths.get(loc.getBase().get());
      case INSTALL:
        return this.appLocations.getInstallDir().toPath();
      case CONFIG:
        return this.appLocations.getConfigDir().toPath();
      case LOG:
        return this.appLocations.getLogDir().toPath();
      case DATA:
        return this.appLocations.getSharedProgramDataDir().toPath();
      case LAUNCH:
        // A fixed path, not taken from the app locations.
        return Paths.get("/Library/LaunchDaemons");
      case BRAND:
        return this.appLocations.getBrandDir().toPath();
    }
    // Reached only for a location name that no case above handles.
    throw new AssertionError("Unimplemented location " + loc.getName());
  }

  public static void main(String[] args) throws Exception {
    // Expects the install directory and then the metadata file; with fewer than two arguments
    // nothing happens.
    if (args.length >= 2) {
      final Path installDir = Paths.get(args[0]).toAbsolutePath().normalize();
      final Path fn = Paths.get(args[1]).toAbsolutePath().normalize();

      AppLocations appLocations = new DefaultAppLocations(installDir.toFile());
      Logger log = new PrintLogger(new PrintWriter(System.out));
      FileSystemOps fsOps = new DefaultFileSystemOps();

      Set<Tag> tags = new HashSet<>();
      // Tags are fixed to a Linux x64 Debian systemd setup, while the variables below use the
      // detected OS.
      tags.add(Tag.OS_LINUX);
      tags.add(Tag.ARCH_X64);
      tags.add(Tag.PKG_DEB);
      tags.add(Tag.STARTUP_SYSTEMD);

      StringInterpolator<Variables> vars = FsMetaApplicator.setupVariables(appLocations, Os.detect());

      List<Applicator> applicators = new ArrayList<>();
      // Throws NoSuchFileException if chmod or chown cannot be found, which ends main before any
      // metadata is loaded.
      applicators.add(PosixMetaApplicator.createApplicator(new Which(), Util::exec, fsOps, log, vars));

      FsMetaApplicator applicator = new FsMetaApplicator(appLocations, fsOps, tags, log, applicators);
      FsMeta meta = FsMetaIO.load(fn);
      applicator.applyFsMeta(meta);
    }
  }
}
