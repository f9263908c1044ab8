package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.LayeredSelectionModelEditor;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * A rule that leaves part of a volume out of a Linux full system backup.
 */
public interface LinuxFsbSelectionExclusionRule {

    void applyTo(Volume volume, LayeredSelectionModelEditor editor, IssueHandler issueHandler);

    /**
     * Makes a fresh set of rules from every rule supplier in the context, so each run sees the
     * host as it is then.
     */
    @Component
    class Factory {
        private final List<Supplier<LinuxFsbSelectionExclusionRule>> suppliers;

        public Factory(List<Supplier<LinuxFsbSelectionExclusionRule>> suppliers) {
            this.suppliers = suppliers;
        }

        public List<LinuxFsbSelectionExclusionRule> createRules() {
            return suppliers.stream().map(Supplier::get).collect(Collectors.toList());
        }
    }
}
