package com.talrotro.agent.datastore.config;

import com.google.common.base.Preconditions;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * Where the indexes live (the agent's -i argument) and how their writers are opened.
 */
public final class DatabaseConfig {
    private static final DatabaseConfig INSTANCE = new DatabaseConfig();
    private static volatile String indexPath;

    private DatabaseConfig() {
    }

    public static DatabaseConfig getInstance() {
        return INSTANCE;
    }

    public static String getIndexPath() {
        return Preconditions.checkNotNull(indexPath, "Index path not configured");
    }

    public static void setIndexPath(String path) {
        indexPath = Preconditions.checkNotNull(path);
    }

    /**
     * Opens a writer on the index directory, creating the directory or appending to an index there.
     */
    public IndexWriter getWriterInstance(Path path, AnalyzerController analyzerController) throws IOException {
        Files.createDirectories(path);
        IndexWriterConfig config = new IndexWriterConfig(analyzerController);
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        return new IndexWriter(FSDirectory.open(path), config);
    }
}
