/*
 * Holds the paths read from a cleanup list file together with its '#' signature line. parse builds
 * it through FileServices line by line, and verify recomputes the digest over the paths to check
 * them against that line.
 */
package com.jalvelio.agentservice.cleanup;

import com.jalvelio.common.HexUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.LineProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class UpdaterCleanupList
		implements Iterable<String> {
	private final String signatureComment;
	private final Iterable<String> files;

	UpdaterCleanupList(String signatureComment, Iterable<String> files) {
		this.signatureComment = Preconditions.checkNotNull(signatureComment, "signatureComment");
		this.files = files;
	}

	public Iterator<String> iterator() {
		return files.iterator();
	}

	/**
	 * Writes every path followed by CRLF, then hashes that text with MD5 after the fixed salt
	 * bytes. The upper-case hex digest is compared with the signature line minus its first two
	 * characters, ignoring case. For example, "# 1A2B…" is compared as "1A2B…". Blank and '#'
	 * lines are not part of the signed text.
	 */
	public boolean verify()
			throws NoSuchAlgorithmException {
		StringBuilder builder = new StringBuilder();

		for (String filePath : files) {
			builder.append(filePath);
			builder.append("\r\n");
		}

		String text = builder.toString();

		MessageDigest digest = MessageDigest.getInstance("MD5");
		// signature salt
		digest.update(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
		digest.update(text.getBytes(StandardCharsets.UTF_8));

		String signature = HexUtil.bytesToHex(digest.digest()).toUpperCase();

		return signatureComment.length() >= 2 && signatureComment.substring(2).toUpperCase().equals(signature);
	}

	public static UpdaterCleanupList parse(FileServices fileServices, File cleanupListFile)
			throws IOException {
		return fileServices.readLines(cleanupListFile, StandardCharsets.UTF_8, new LineProcessor<UpdaterCleanupList>() {
			private final List<String> files = new ArrayList<>();
			private String signatureComment = null;

			// Blank lines are skipped, and each '#' line replaces the earlier one, so the last one
			// wins. Every other line becomes a path, in file order.
			public boolean processLine(String s) {
				if (Strings.isNullOrEmpty(s)) {
					return true;
				}

				if (s.startsWith("#")) {
					signatureComment = s;
					return true;
				}

				files.add(s);

				return true;
			}

			@Override
			public UpdaterCleanupList getResult() {
				// With no '#' line the signature stays null, and the constructor throws
				// NullPointerException.
				return new UpdaterCleanupList(signatureComment, files);
			}
		});
	}
}
