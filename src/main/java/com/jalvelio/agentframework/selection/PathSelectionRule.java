package com.jalvelio.agentframework.selection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A rule matched against a path in Ant style ("**&#47;temp/*.tmp").
 */
public interface PathSelectionRule extends SelectionRule {
    /** The selection flags for the path, null when the rule does not speak to it. */
    Set<NodeFlag> apply(AntParserPath path);

    /**
     * A file's absolute path split into its names, built once and shared by the path rules.
     */
    final class AntParserPath {
        private final List<String> tokens;
        private final boolean directory;

        public AntParserPath(File file) {
            List<String> names = new ArrayList<>();
            for (File f = file.getAbsoluteFile(); f != null; f = f.getParentFile()) {
                String name = f.getParentFile() == null ? f.getPath() : f.getName();
                names.add(0, name);
            }
            this.tokens = Collections.unmodifiableList(names);
            this.directory = file.isDirectory();
        }

        /** The root first, then each name down to the file. */
        public List<String> getTokens() {
            return tokens;
        }

        public boolean isDirectory() {
            return directory;
        }
    }
}
