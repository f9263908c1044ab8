/*
 * Parses an index stream of format version 8, 9 or 10: a header, then entries that each start with
 * a type byte followed by type-specific fields. readHeader reads the header fields in a fixed
 * stream order and creates the TreePathFactory. The entry readers depend on the header field, for
 * version checks and data formats, and on that factory, so both must be in place before entries
 * are read. Nodes, items and links share a common field block read by readCommonFields, and every
 * extra map is read through the ExtraMapReader.
 */
package com.jalvelio.indexio;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.link.TargetType;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.index.LinkType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

abstract class AbstractIndexReader<T extends IndexDataInput> implements Closeable {
	private final static int VERSION_8 = 8;
	private final static int VERSION_9 = 9;
	private final static int VERSION_10 = 10;

	protected final T input;

	final ExtraMapReader extraMapReader;
	/**
	 * Must be non-null before entries are read. readHeader returns it when it is set but does not
	 * assign it.
	 */
	protected IndexHeader header;

	/**
	 * Created by readHeader from the case-sensitivity flag, and used again to read version 8 link
	 * target paths.
	 */
	private TreePathFactory treePathFactory;


	AbstractIndexReader(T input, ExtraMapReader extraMapReader) {
		this.input = input;
		this.extraMapReader = extraMapReader;
	}

	IndexHeader readHeader() throws IOException {
		// Once header is set, nothing more is read from the input.
		if (header != null) {
			return header;
		}

		int version = input.readInt32();
		checkVersion(version);

		UUID indexId = input.readUuid();
		UUID accountId = input.readUuid();
		String comparator = input.readString();
		boolean pathCaseSensitive = input.readBoolean();
		// The factory must exist before the index path is read, because that path is built with
		// it.
		treePathFactory = new TreePathFactory(pathCaseSensitive);
		TreePath indexPath = input.readTreePath(treePathFactory);
		long backupDate = input.readInt64();
		String operatingSystem = input.readString();
		ImmutableList<String> dataFormats = readDataFormats();
		ImmutableList<ExtraKeyInfo> extraKeys = extraMapReader.readExtraMapKeys(input);
		ExtraMap extra = extraMapReader.readExtraMap(input);

		UUID backupSet = input.readUuid();

		ImmutableList<BackupSetInfo> backupSets = readBackupSets();

		return new IndexHeader(version, indexId, accountId, comparator, pathCaseSensitive, indexPath, backupDate, operatingSystem,
			dataFormats, extraKeys, extra, backupSet, backupSets);
	}

	private void checkVersion(int version) throws InvalidIndexVersionException {
		switch (version) {
			case VERSION_8:
			case VERSION_9:
			case VERSION_10:
				break;

			default:
				throw new InvalidIndexVersionException(version);
		}
	}

	private ImmutableList<String> readDataFormats() throws IOException {
		ImmutableList.Builder<String> dataFormats = ImmutableList.builder();

		// Signed 16-bit count. A negative value leaves the loop unrun and yields an empty list.
		short numberOfDataFormats = input.readInt16();
		for (int i = 0; i < numberOfDataFormats; i++) {
			String format = input.readString();
			dataFormats.add(format);
		}

		return dataFormats.build();
	}

	private ImmutableList<BackupSetInfo> readBackupSets() throws IOException {
		ImmutableList.Builder<BackupSetInfo> backupSets = ImmutableList.builder();

		// Signed byte count, so at most 127 backup sets are read. A negative count gives an empty
		// list.
		byte numberOfBackupSets = input.readInt8();
		for (int i = 0; i < numberOfBackupSets; i++) {
			String name = input.readString();
			UUID id = input.readUuid();
			ExtraMap extra = extraMapReader.readExtraMap(input);

			backupSets.add(new BackupSetInfo(name, id, extra));
		}

		return backupSets.build();
	}

	/**
	 * Maps tag bytes 0 to 6 onto entry types. Any other value throws
	 * InvalidIndexEntryTypeException.
	 */
	IndexEntryType readEntryType() throws IOException {
		byte value = input.readInt8();
		switch (value) {
			case 0:
				return IndexEntryType.NODE;
			case 1:
				return IndexEntryType.NODE_LISTING_START;
			case 2:
				return IndexEntryType.NODE_LISTING_END;
			case 3:
				return IndexEntryType.NODE_END;
			case 4:
				return IndexEntryType.ITEM;
			case 5:
				return IndexEntryType.LINK;
			case 6:
				return IndexEntryType.END_OF_ENTRIES;
			default:
				throw new InvalidIndexEntryTypeException(value);
		}
	}

	/**
	 * Reads the block shared by nodes, items and links in stream order: change time, last
	 * modified, name, state and extra map. The entry path is parentPath plus the name.
	 */
	private CommonFields readCommonFields(TreePath parentPath) throws IOException {
		Preconditions.checkNotNull(parentPath, "parentPath");

		long changeTime = readChangeTime();
		long lastModified = input.readInt64();
		String name = input.readString();
		IndexEntryState state = readEntryState();
		ExtraMap extra = extraMapReader.readExtraMap(input);

		TreePath path = parentPath.append(name);

		return new CommonFields(path, changeTime, lastModified, state, extra);
	}

	/**
	 * Versions 9 and 10 store a 64-bit change time. Version 8 stores none, so nothing is read and
	 * 0 is returned.
	 */
	private long readChangeTime() throws IOException {
		long changeTime;
		switch (header.getVersion()) {
			case VERSION_10:
			case VERSION_9:
				changeTime = input.readInt64();
				break;
			default:
				changeTime = 0;
				break;
		}
		return changeTime;
	}

	/**
	 * After this tag only an extra map follows, and the path comes from the caller.
	 */
	IndexNodeListingStartMarkerEntry readNodeListingStart(TreePath path) throws IOException {
		ExtraMap extra = extraMapReader.readExtraMap(input);

		return new IndexNodeListingStartMarkerEntry(path, extra);
	}

	IndexNodeCommonEntry readNode(TreePath parentPath) throws IOException {
		CommonFields common = readCommonFields(parentPath);
		int nodeId = input.readInt32();
		return new IndexNodeCommonEntry(nodeId, common.path, common.changeTime, common.lastModified, common.extra).state(common.state);
	}

	/**
	 * Carries the common field block to the entry-specific readers.
	 */
	private static class CommonFields {
		@SuppressWarnings("FieldCanBeLocal")
		private final TreePath path;
		private final long changeTime;
		@SuppressWarnings("FieldCanBeLocal")
		private final long lastModified;
		@SuppressWarnings("FieldCanBeLocal")
		private final IndexEntryState state;
		@SuppressWarnings("FieldCanBeLocal")
		private final ExtraMap extra;

		CommonFields(TreePath path, long changeTime, long lastModified, IndexEntryState state, ExtraMap extra) {
			this.path = path;
			this.changeTime = changeTime;
			this.lastModified = lastModified;
			this.state = state;
			this.extra = extra;
		}
	}

	/**
	 * Maps state bytes 0 to 6. Any other value throws InvalidIndexEntryStateException.
	 */
	private IndexEntryState readEntryState() throws IOException {
		byte value = input.readInt8();
		switch (value) {
			case 0:
				return IndexEntryState.REST;
			case 1:
				return IndexEntryState.CHANGED;
			case 2:
				return IndexEntryState.SCAN_ERROR;
			case 3:
				return IndexEntryState.PROCESS_ERROR;
			case 4:
				return IndexEntryState.SERVER_ERROR;
			case 5:
				return IndexEntryState.META;
			case 6:
				return IndexEntryState.META_ERROR;
			default:
				throw new InvalidIndexEntryStateException(value);
		}
	}

	IndexItemCommonEntry readItem(TreePath parentPath) throws IOException {
		Preconditions.checkNotNull(header, "header");

		CommonFields common = readCommonFields(parentPath);
		int id = input.readInt32();
		long scannedSize = input.readInt64();

		// data formats
		byte dataFormatId = input.readInt8();
		// The preceding byte indexes the header's data format list. Because it is signed, only the
		// first 128 formats are reachable, and a negative or out-of-range id makes the list lookup
		// throw IndexOutOfBoundsException.
		String dataFormat = header.getDataFormats().get(dataFormatId);

		Thumbprint dataThumbprint = input.readThumbprint();

		return new IndexItemCommonEntry(id, common.path, common.changeTime, common.lastModified, scannedSize, dataFormat,
			dataThumbprint, common.extra).state(common.state);
	}

	IndexLinkCommonEntry readLink(TreePath parentPath) throws IOException {
		CommonFields common = readCommonFields(parentPath);
		LinkType linkType = readLinkType();

		// Version 8 links carry a target type and a target path. They must be consumed to keep the
		// stream aligned, even though the entry does not use them.
		ignoreTargetTypeAndPath();

		return new IndexLinkCommonEntry(common.path, common.changeTime, common.lastModified, linkType, common.extra);
	}

	private void ignoreTargetTypeAndPath() throws IOException {
		switch (header.getVersion()) {
			case VERSION_8: {
				// get rid of target type
				readTargetType();

				// target path
				input.readTreePath(treePathFactory);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Byte 0 means an item link, and 1 and 2 both map to a node link. Anything else throws.
	 */
	private LinkType readLinkType() throws IOException {
		byte linkType = input.readInt8();

		switch (linkType) {
			case 0:
				return LinkType.ITEM;
			case 1:
			case 2:
				return LinkType.NODE;
			default:
				throw new InvalidIndexEntryLinkTypeException(linkType);
		}
	}

	/**
	 * Read only to consume the byte in version 8 links, and the returned type is discarded.
	 */
	private TargetType readTargetType() throws IOException {
		byte targetType = input.readInt8();

		switch (targetType) {
			case 0:
				return TargetType.ABSOLUTE;
			case 1:
				return TargetType.RELATIVE;
			default:
				throw new InvalidIndexEntryTargetTypeException(targetType);
		}
	}
}
