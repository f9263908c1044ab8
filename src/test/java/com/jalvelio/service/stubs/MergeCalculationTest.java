/*
 * Runs MergeCalculation over a StubMount built from in-memory storage, archive and backup inputs
 * for a temporary folder. It records the physical paths handed to the stubbing callback and the
 * blocks sent to a proxied archive output. The first test checks which files become new stubs
 * given access time, presence in the backup and a folder exclusion. The second feeds items that
 * are already archived and checks how each is reported: kept, modified or removed.
 */
package com.jalvelio.service.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexItemCommonEntry;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeCalculationTest {
    /**
     * Every TreePath in this class is parsed with this one factory, so paths built for the inputs
     * and for the expected values compare alike.
     */
    private static final TreePathFactory PATHS = new TreePathFactory(true);
    /**
     * Reference instant for the stub selector; file access times are set relative to it.
     */
    private static final Instant START = Instant.parse("2026-06-01T00:00:00Z");

    @TempDir
    Path dir;

    /**
     * Block names the output proxy receives, in call order.
     */
    private final List<String> blocks = new ArrayList<>();
    /**
     * Physical paths passed to the stubbing callback, in call order.
     */
    private final List<String> stubbed = new ArrayList<>();

    @Test
    void stubsTheSelectedFilesNotAccessedForTheLagDurationThatTheBackupHolds() throws Exception {
        // Last accessed 100 and 10 days before START, against the model's 30-day duration: a, c
        // and d are older, b is not.
        Path old = file("a-old.txt", Duration.ofDays(100));
        Path recent = file("b-recent.txt", Duration.ofDays(10));
        Path notBackedUp = file("c-not-backed-up.txt", Duration.ofDays(100));
        Path excluded = file("excluded/d-old.txt", Duration.ofDays(100));

        // All four are on storage, the backup holds a, b and d but not c, nothing is archived yet,
        // and the options are the defaults.
        run(model(), List.of(old, recent, notBackedUp, excluded), List.of(old, recent, excluded), List.of(),
                new ArchivingTaskOptionsModel());

        // Only a becomes a stub: b was accessed too recently, c gets Thumbprint.NONE from the
        // backup, and d lies in the excluded folder.
        assertEquals(List.of(old.toString()), stubbed);
        // The output sees a mount start, one new stub for a, and a mount end.
        assertEquals(List.of("MountStart", "NewStub{" + path(old) + "}", "MountEnd"), blocks);
    }

    @Test
    void keepsRecordedStubsMarksChangedOnesAndGivesUpThoseGone() throws Exception {
        Path kept = file("a-kept.txt", Duration.ofDays(100));
        Path changed = file("b-changed.txt", Duration.ofDays(100));
        // The same item as for changed, but last modified 1000 ms earlier, so the archived record
        // differs from the file on disk.
        IndexItemCommonEntry changedBefore = item(changed).lastModified(item(changed).getLastModified() - 1000);
        // c-gone.txt is never created, so its item gets last modified 0 and no storage entry.
        IndexItemCommonEntry gone = item(dir.resolve("c-gone.txt"));

        // Both existing files are on storage and in the backup; all three items are already
        // archived.
        run(model(), List.of(kept, changed), List.of(kept, changed), List.of(item(kept), changedBefore, gone),
                new ArchivingTaskOptionsModel(false, true, true, false, false, false, true, true, true));

        // Nothing is stubbed again; there is one block per archived item, in the order a, b, c:
        // kept as old, changed as modified, gone as removed.
        assertEquals(List.of(), stubbed);
        assertEquals(List.of("MountStart", "OldStub{" + path(kept) + "}", "ModifiedStub{" + path(changed) + "}",
                "RemovedStub{" + path(dir.resolve("c-gone.txt")) + "}", "MountEnd"), blocks);
    }

    private void run(StubTransferModel model, List<Path> files, List<Path> backedUp,
                     List<IndexItemCommonEntry> archived, ArchivingTaskOptionsModel options) throws Exception {
        // Each file becomes a storage entry from its index item; orElseThrow fails the test if
        // Entry.of gives none.
        List<StorageInput.Entry> entries = new ArrayList<>();
        for (Path file : files) {
            entries.add(StorageInput.Entry.of(item(file)).orElseThrow());
        }
        List<TreePath> backupPaths = backedUp.stream().map(MergeCalculationTest::path).collect(Collectors.toList());
        // The backup mount answers a thumbprint for paths in that list and Thumbprint.NONE for any
        // other, and is given ALL_FOUND as its rehydration finder.
        BackupInput.Mount backup = BackupInput.Mount.empty(path(dir),
                (path, lastModified) -> backupPaths.contains(path) ? thumbprint() : Thumbprint.NONE,
                BackupInput.Mount.FinderForRehydration.ALL_FOUND);
        // Each output call with arguments adds one entry: the simple class name when the first
        // argument is a MountBlock, otherwise its toString.
        ArchiveOutput.Mount output = (ArchiveOutput.Mount) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ArchiveOutput.Mount.class}, (proxy, method, args) -> {
                    // A proxy receives null args for a method without parameters, so such calls
                    // add nothing.
                    if (args != null) {
                        blocks.add(args[0] instanceof MergeCalculation.MountBlock
                                ? args[0].getClass().getSimpleName() : args[0].toString());
                    }
                    return null;
                });
        StubCandidateSelector stubSelector = new StubCandidateSelector(START, model, PATHS);
        // One backup mount fills both backup slots; try-with-resources closes the StubMount after
        // the calculation.
        try (StubMount mount = new StubMount(path(dir), StubMount.State.ONLINE, storage(entries),
                archive(archived), backup, backup, output, stubSelector, new RehydrateCandidateSelector(options,
                        new StubCandidateSelector.FolderSelection(model, PATHS)))) {
            // The stubbing callback records the physical path and returns the thumbprint's size,
            // 2048 for every file here.
            new MergeCalculation(mount, options, UUID.randomUUID(), (physicalPath, hydrationId, lastModified, thumbprint) -> {
                stubbed.add(physicalPath);
                return thumbprint.getSize();
            }, new IssueCollector(), new CancellationToken()).run();
        }
    }

    private StubTransferModel model() {
        // Enabled model with a 30-day duration; its last list names the excluded subfolder, which
        // keeps d from being stubbed in the first test.
        return new StubTransferModel(true, Duration.ofDays(30), true, Optional.empty(), Optional.empty(),
                Optional.empty(), true, false, List.of(), true, List.of(dir.resolve("excluded").toString()));
    }

    /**
     * Creates parent folders first, since excluded/ does not exist yet, then writes 2048 zero
     * bytes to match the size in thumbprint() and sets the last access time accessedAgo before
     * START.
     */
    private Path file(String name, Duration accessedAgo) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[2048]);
        Files.setAttribute(file, "lastAccessTime", FileTime.from(START.minus(accessedAgo)));
        return file;
    }

    private static IndexItemCommonEntry item(Path file) throws Exception {
        // A missing file gets last modified 0 instead of an exception, which lets an item be made
        // for gone.
        long lastModified = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : 0;
        return new IndexItemCommonEntry(0, path(file), lastModified, lastModified, 2048, "STANDARD", thumbprint(),
                ExtraMap.empty());
    }

    private static Thumbprint thumbprint() {
        // Every call builds a thumbprint from the same size and hash inputs, so backup and archive
        // records carry matching values.
        return new Thumbprint(2048, Hash.compound(new byte[32], 32768));
    }

    private static TreePath path(Path file) {
        return PATHS.parse(file.toString());
    }

    /**
     * Storage mount with a null path that lists the prepared entries; close does nothing.
     */
    private static StorageInput.Mount storage(List<StorageInput.Entry> entries) {
        return new StorageInput.Mount() {
            @Override
            public TreePath getPath() {
                return null;
            }

            @Override
            public Iterator<StorageInput.Entry> getEntries() {
                return entries.iterator();
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Wraps the empty archive mount for the temp folder, taking its path, last-modified resolution
     * and missing ranges from it but listing the given items.
     */
    private ArchiveInput.Mount archive(List<IndexItemCommonEntry> archived) {
        ArchiveInput.Mount empty = ArchiveInput.Mount.empty(path(dir));
        return new ArchiveInput.Mount() {
            @Override
            public TreePath getPath() {
                return empty.getPath();
            }

            @Override
            public IndexEntryIterator getEntries() {
                // Each getEntries call starts a fresh iterator over the list, so the items can be
                // read again.
                Iterator<IndexItemCommonEntry> items = archived.iterator();
                return new IndexEntryIterator() {
                    @Override
                    public int getIndexLastModifiedResolution() {
                        return empty.getEntries().getIndexLastModifiedResolution();
                    }

                    @Override
                    public boolean hasNext() {
                        return items.hasNext();
                    }

                    @Override
                    public IndexEntry next() {
                        return items.next();
                    }
                };
            }

            @Override
            public RangeList.Query getMissing() {
                return empty.getMissing();
            }

            @Override
            public void close() {
            }
        };
    }
}
