/*
 * Walks one location's tree and hands each directory or file whose path relative to the base
 * matches a pattern of that type, together with the pattern, to every applicator in list order.
 * Directories are matched before their contents are visited. An interrupt from any applicator ends
 * the walk, while unreadable entries are only logged.
 */
package com.jalvelio.backup5.updater.fsmetaapply;

import com.jalvelio.backup5.updater.util.Logger;
import com.talrotro.shared.fsmeta.PatternMatcher;
import com.talrotro.shared.fsmeta.model.Location;
import com.talrotro.shared.fsmeta.model.Pattern;
import com.talrotro.shared.fsmeta.model.PatternType;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Visits and applies filesystem metadata. */
class ApplyVisitor implements FileVisitor<Path> {
  private final Path base;
  private final Location location;
  private final Logger log;
  private final PatternMatcher matcher;
  private final List<Applicator> applicators;

  ApplyVisitor(Path base, Location location, Logger log, List<Applicator> applicators) {
    this.base = base;
    this.location = location;
    this.log = log;
    List<Pattern> patterns = location.getPatterns();
    // A location with no patterns gets an empty list, so the matcher is never built from null.
    patterns = (null == patterns) ? Collections.emptyList() : patterns;
    this.matcher = new PatternMatcher(patterns);
    this.applicators = applicators;
  }

  /**
   * An InterruptedException from one applicator skips the applicators after it.
   */
  private void applyPattern(Path p, Pattern pattern) throws InterruptedException {
    for (Applicator apply : this.applicators) {
      apply.apply(p, this.location.getName(), pattern);
    }
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
    try {
      // With base /opt/app, the directory /opt/app/bin is matched as bin, and base itself is
      // matched as an empty path.
      Path rel = this.base.relativize(dir);
      Optional<Pattern> pattern = this.matcher.findMatchingPattern(rel, PatternType.DIR);
      if (pattern.isPresent()) {
        applyPattern(dir, pattern.get());
      }
      return FileVisitResult.CONTINUE;
    } catch (InterruptedException ex) {
      this.log.error("Interrupted applying file metadata", ex);
      // TERMINATE stops the walk, so no later entry of this location is visited.
      return FileVisitResult.TERMINATE;
    }
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
    try {
      Path rel = this.base.relativize(file);
      Optional<Pattern> pattern = this.matcher.findMatchingPattern(rel, PatternType.FILE);
      if (pattern.isPresent()) {
        applyPattern(file, pattern.get());
      }
      return FileVisitResult.CONTINUE;
    } catch (InterruptedException ex) {
      this.log.error("Interrupted applying file metadata", ex);
      return FileVisitResult.TERMINATE;
    }
  }

  @Override
  public FileVisitResult visitFileFailed(Path file, IOException exc) {
    Path rel = this.base.relativize(file);
    // The failed entry's type is unknown, so directory patterns are tried before file patterns; a
    // match only chooses the message, and failures on unmatched entries are not logged.
    Optional<Pattern> dirPattern = this.matcher.findMatchingPattern(rel, PatternType.DIR);
    if (dirPattern.isPresent()) {
      this.log.warn("Error applying directory metadata to " + file, exc);
    } else {
      Optional<Pattern> filePattern = this.matcher.findMatchingPattern(rel, PatternType.FILE);
      if (filePattern.isPresent()) {
        this.log.warn("Error applying file metadata to " + file, exc);
      }
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
    // Nothing remains to do after the contents, and a listing error passed in exc is ignored.
    return FileVisitResult.CONTINUE;
  }
}
