/*
 * Turns tree paths into scan entries by opening a backup-operator parser on the physical path and
 * reading file information from it. locate maps the logical path through the redirection function,
 * picks the physical path string, then classifies the entry as a directory link, a directory or a
 * file. The returned entry keeps the logical path and stores the physical string beside it.
 * traverse opens a parser for a container and hands it to a BackupOperatorContainerInput, which
 * lists the container's children.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nonnull;

public class Win32TreeEntrySystem implements TreeEntrySystem {

    private final StringResource strRes;
    private final BackupOperatorParserFactory parserFactory;
    private final Function<TreePath, TreePath> redirectionFunction;
    private Joiner pathJoiner = Joiner.on(File.separator);

    public Win32TreeEntrySystem(final @Nonnull StringResource strRes,
                                final BackupOperatorParserFactory parserFactory,
                                final Function<TreePath, TreePath> redirectionFunction) {
        this.strRes = strRes;
        this.parserFactory = parserFactory;
        this.redirectionFunction = redirectionFunction;
    }

    public Joiner getPathJoiner() {
        return pathJoiner;
    }

    public void setPathJoiner(Joiner pathJoiner) {
        Preconditions.checkNotNull(pathJoiner, "pathJoiner");
        this.pathJoiner = pathJoiner;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public ScanEntry locate(final TreePath path) throws IOException {

        // The redirection is a Guava Function, which may return null; a null result is rejected
        // with NullPointerException before any path is built.
        final TreePath redirected = redirectionFunction.apply(path);

        if(redirected == null) {
            throw new NullPointerException();
        }

        // A path with a single element on either side, logical or redirected, such as a volume
        // root, goes through getSafePhysicalPath. Any deeper path is joined with File.separator as
        // is.
        final String safePhysicalPath = (path.getElementCount() == 1 ||
                redirected.getElementCount() == 1)
                ? getSafePhysicalPath(redirected) : redirected.getFullPath(File.separator);

        // The parser is closed when locate returns, so the entry carries only the values read from
        // it.
        try (final BackupOperatorParser parser = this.parserFactory.create(path, safePhysicalPath, Optional.empty())) {

            final FileBasicInformation basicInfo = parser.readFileBasicInfo();
            final FileAttributeSet fileAttributeSet = new FileAttributeSet(basicInfo.getFileAttributes());

            final ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();
            // A directory gets its basic info in the extra map only when it is a link; a plain
            // directory has an empty extra map.
            if (fileAttributeSet.isDirectory()) {
                // The reparse tag is read only for directories that have the reparse-point
                // attribute. A reparse point whose tag is not a link falls through to an ordinary
                // ScanNode.
                if (fileAttributeSet.isReparsePoint()) {
                    final FileAttributeTagInformation attributeTagInfo = parser.readFileAttributeTagInfo();
                    final ReparseTag reparseTag = new ReparseTag(attributeTagInfo.getReparseTag());
                    if (reparseTag.isLink()) {
                        builder.put("WIN32_FILE_BASIC_INFO", basicInfo.toExtraData());
                        return new ScanNodeLink(
                                path,
                                safePhysicalPath,
                                basicInfo.getChangeTime(),
                                basicInfo.getLastWriteTime(),
                                ExtraMap.of(builder.build())
                        );
                    }
                }

                return new ScanNode(
                        path,
                        safePhysicalPath,
                        basicInfo.getChangeTime(),
                        basicInfo.getLastWriteTime(),
                        ExtraMap.of(builder.build())
                );
            } else {
                // Every file carries its basic info, and its size is taken from the end-of-file
                // value of the standard info.
                builder.put("WIN32_FILE_BASIC_INFO", basicInfo.toExtraData());
                final FileStandardInformation standardInformation = parser.readFileStandardInfo();
                return new ScanItem(path,
                        safePhysicalPath,
                        basicInfo.getChangeTime(),
                        basicInfo.getLastWriteTime(),
                        standardInformation.getEndOfFile(), ExtraMap.of(builder.build()));
            }
        }
    }

    private String getSafePhysicalPath(final TreePath physicalPath) {
        final String fullPhysicalPath = physicalPath.getFullPath(File.separator);
        // A separator is appended when missing before safeFileName is applied; for example "C:"
        // becomes "C:\" and "C:\" stays "C:\".
        return Win32FileUtils.safeFileName(fullPhysicalPath.endsWith(File.separator) ? fullPhysicalPath : fullPhysicalPath + File.separatorChar);
    }

    @Override
    public ContainerInput traverse(final ScanContainerEntry container) throws IOException {
        // The parser is not closed here; it is handed to BackupOperatorContainerInput together
        // with the factory, and the container's extra map is passed on to the parser.
        final BackupOperatorParser parser = this.parserFactory.create(container.getPath(), container.getPhysicalPath(), container.getExtra());
        return new BackupOperatorContainerInput(this.strRes, container.getPath(), parser, parserFactory);
        }
}
