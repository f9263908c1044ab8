package com.jalvelio.backup5.updater.fsmetaapply;

import com.talrotro.shared.fsmeta.model.LocationName;
import com.talrotro.shared.fsmeta.model.Pattern;

import java.nio.file.Path;

/** Applies metadata for a single location, pattern, and path. */
public interface Applicator {
  /**
   * Called once per matched path. Throwing InterruptedException makes the visitor end the whole
   * walk.
   */
  void apply(Path path, LocationName locationName, Pattern pattern) throws InterruptedException;
}
