/*
 * Rewrites an index entry's path when it lies under, or is an ancestor of, the source path, by
 * replacing the matching source prefix with the target path. Entries on other branches are
 * returned unchanged.
 */
package com.jalvelio.index;

import com.jalvelio.common.TreePath;
import com.google.common.base.Function;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewritePathFunction implements Function<IndexEntry, IndexEntry> {
	private static final Logger LOGGER = LoggerFactory.getLogger(RewritePathFunction.class);

	private final TreePath sourcePath;
	private final TreePath targetPath;

	public RewritePathFunction(TreePath sourcePath, TreePath targetPath) {
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
	}

	/**
	 * When the entry is shorter, the template is cut to the entry's length. For example, entry a
	 * against source a/b/c is compared with a, and target x/y becomes x, so ancestors are
	 * rewritten too.
	 */
	private TreePath getComparableTemplatePath(TreePath path, TreePath templatePath){
		if (path.getElementCount() < templatePath.getElementCount()){
			return templatePath.subPath(0, path.getElementCount());
		}

		return templatePath;
	}

	@Override
	public IndexEntry apply(IndexEntry entry) {
		TreePath entryPath = entry.getPath();

		TreePath comparableSourcePath = getComparableTemplatePath(entryPath, sourcePath);
		if (!entryPath.startsWith(comparableSourcePath)){
			return entry;
		}

		TreePath comparableTargetPath = getComparableTemplatePath(entryPath, targetPath);
		// Appends whatever follows the source prefix: source a/b, target x and entry a/b/c give
		// x/c.
		TreePath rewrittenPath = comparableTargetPath.append(entryPath.subPath(comparableSourcePath.getElementCount(), entryPath.getElementCount()));

		if (LOGGER.isDebugEnabled() && !entryPath.equals(rewrittenPath)) {
			Joiner joiner = Joiner.on(File.separatorChar);
			LOGGER.debug("Rewriting '{}' to '{}'", entryPath.getFullPath(joiner), rewrittenPath.getFullPath(joiner));
		}

		return entry.path(rewrittenPath);
	}
}
