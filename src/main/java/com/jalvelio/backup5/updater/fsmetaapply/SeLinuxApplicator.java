/*
 * Collects every path it is given and later hands the whole list to the SELinux control in one
 * restore call; apply itself changes nothing on disk.
 */
package com.jalvelio.backup5.updater.fsmetaapply;

import com.jalvelio.backup5.updater.linux.selinux.SeLinuxControl;
import com.talrotro.shared.fsmeta.model.LocationName;
import com.talrotro.shared.fsmeta.model.Pattern;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class SeLinuxApplicator implements Applicator {
    private final SeLinuxControl _control;
    private final List<Path> _entries = new ArrayList<>();

    public SeLinuxApplicator(SeLinuxControl control) {
        _control = control;
    }

    @Override
    public void apply(Path path, LocationName locationName, Pattern pattern) {
        // Location and pattern are ignored; duplicates are kept and the list is never cleared.
        _entries.add(path);
    }

    /**
     * Covers only the paths gathered before this call.
     */
    public void restoreSecurityContexts() throws IOException, InterruptedException {
        _control.restoreSecurityContexts(_entries);
    }
}
