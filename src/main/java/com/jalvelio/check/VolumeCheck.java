package com.jalvelio.check;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.Volume;

import java.util.List;

/**
 * Checks the volumes a scan is about to cover.
 */
@FunctionalInterface
public interface VolumeCheck {
    List<Issue> check(Iterable<Volume> volumes);
}
