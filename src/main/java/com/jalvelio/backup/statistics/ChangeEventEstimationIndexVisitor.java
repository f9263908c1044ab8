/*
 * Turns each change event of an estimation run into an entry of a new pre-index, after first
 * forwarding the event to the accumulator visitor. Most handlers build an IndexEntryAdapter from
 * the previous index entry and a target state, let the scan entry visit it, and pass the result to
 * writeIndexEntry. That method writes the entry through a fresh
 * EstimationScanEntryPreIndexWriterVisitor and, for items, records the previous item id in the
 * lookup writer. Error events rewrite the previous index entry directly, and removed events write
 * nothing. The shared itemCounter hands out new item ids, and the hard link registry keeps the
 * first unchanged or meta-changed item seen for each hard link.
 */
package com.jalvelio.backup.statistics;

import static com.jalvelio.index.IndexEntryState.CHANGED;
import static com.jalvelio.index.IndexEntryState.META;
import static com.jalvelio.index.IndexEntryState.PROCESS_ERROR;
import static com.jalvelio.index.IndexEntryState.REST;
import static com.jalvelio.index.IndexEntryState.SCAN_ERROR;
import static com.jalvelio.index.IndexEntryState.SERVER_ERROR;

import com.jalvelio.backup.PayloadTypeId;
import com.jalvelio.backup.estimation.EstimationScanEntryPreIndexWriterVisitor;
import com.jalvelio.backup.patching.HardLinkReference;
import com.jalvelio.backup.patching.HardLinkReferenceRegistry;
import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.DeletedChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.index.LinkType;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.PreviousIndexIdLookupWriter;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemInputUnsupportedException;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitorAdapter;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEventEstimationIndexVisitor implements ChangeEventVisitor
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeEventEstimationIndexVisitor.class);
	/**
	 * Used only to join path segments for log messages.
	 */
	private final String separator = File.separator;
	private final StringResource strRes;
	private final IndexOutput indexWriter;
	private final PreviousIndexIdLookupWriter previousIndexIdWriter;
	/**
	 * Next id for a renumbered item, starting at 0. It is shared with every adapter and with the
	 * error path, so all item ids across all events come from one increasing sequence.
	 */
	private final AtomicInteger itemCounter = new AtomicInteger(0);
	/**
	 * Each handler calls this before writing, so its tallies include events whose entry later
	 * fails to write.
	 */
	private final ChangeEventVisitor accumulatorChangeEventVisitor;
	private final MountInput mountInput;
	/**
	 * Maps a hard link to the thumbprint and previous id of the first item recorded for it, with
	 * an empty OptionalLong as third value.
	 */
	private final HardLinkReferenceRegistry hardLinkRegistry;
	private final HardLinkSupport hardLinkSupport;

	public ChangeEventEstimationIndexVisitor(StringResource strRes, IndexOutput indexWriter,
			PreviousIndexIdLookupWriter previousIndexIdWriter, ChangeEventVisitor accumulatorChangeEventVisitor,
			MountInput mountInput, HardLinkReferenceRegistry hardLinkRegistry, HardLinkSupport hardLinkSupport)
	{
		this.strRes = strRes;
		this.indexWriter = indexWriter;
		this.previousIndexIdWriter = previousIndexIdWriter;
		this.accumulatorChangeEventVisitor = accumulatorChangeEventVisitor;
		this.mountInput = mountInput;
		this.hardLinkRegistry = hardLinkRegistry;
		this.hardLinkSupport = hardLinkSupport;
	}

	/**
	 * An unchanged entry is rewritten in REST state, so an item keeps its previous extra data and
	 * thumbprint but still gets a new id. The hard link here comes from the previous entry's extra
	 * data, not from disk.
	 */
	@Override
	public void visit(NoChangeEvent noChangeEvent)
	{
		ScanEntry scanEntry = noChangeEvent.getScanEntry();
		TreePath path = scanEntry.getPath();
		LOGGER.trace(strRes.format("unchanged.event", path.isEmpty() ? "" : path.getFullPath(separator)));
		accumulatorChangeEventVisitor.visit(noChangeEvent);

		IndexEntry indexEntry = noChangeEvent.getIndexEntry();
		IndexEntryAdapter indexEntryAdapter = new IndexEntryAdapter(indexEntry, REST, itemCounter);
		// Only items can carry a hard link; nodes, links and markers skip the registry.
		if (indexEntry instanceof IndexItemCommonEntry)
		{
			IndexItemCommonEntry indexItem = (IndexItemCommonEntry) indexEntry;
			Optional<HardLink> hardlinkOptional = hardLinkSupport.from(indexItem.getExtra());
			hardlinkOptional.ifPresent(hardLink ->
			{
				boolean hardLinkExists = hardLinkRegistry.has(hardLink);
				if (!hardLinkExists)
				{
					HardLinkReference hardLinkReference = new HardLinkReference(indexEntryAdapter.getThumbprint(),
							indexEntryAdapter.getPreviousIndexId(), OptionalLong.empty());
					hardLinkRegistry.add(hardLink, hardLinkReference);
				}
			});
		}
		scanEntry.accept(indexEntryAdapter);
		writeIndexEntry(indexEntryAdapter);
	}

	/**
	 * Unlike the unchanged case, the hard link is read from the live item on the mount, which
	 * means opening it.
	 */
	@Override
	public void visit(ItemMetaChangeEvent metaChangeEvent)
	{
		TreePath path = metaChangeEvent.getScanItem().getPath();
		LOGGER.debug(strRes.format("meta.changed.event", path.isEmpty() ? "" : path.getFullPath(separator)));
		accumulatorChangeEventVisitor.visit(metaChangeEvent);

		IndexEntryAdapter indexEntryAdapter = new IndexEntryAdapter(metaChangeEvent.getIndexItem(), META, itemCounter);

		try
		{
			// The close happens inside the outer try, so a failure on close also downgrades the
			// entry, while a reference added before that failure stays in the registry.
			try (ItemInput itemInput = mountInput.createItem(metaChangeEvent.getScanItem()))
			{
				Optional<HardLink> hardLink = itemInput.readHardLink();
				if (hardLink.isPresent() && !hardLinkRegistry.has(hardLink.get()))
				{
					hardLinkRegistry.add(hardLink.get(), new HardLinkReference(indexEntryAdapter.getThumbprint(),
							indexEntryAdapter.getPreviousIndexId(), OptionalLong.empty()));
				}
			}
		}
		catch (IOException | ItemInputUnsupportedException e)
		{
			LOGGER.error(strRes.format("reading.meta.failed.0.1", path.getFullPath(File.separator), e.getMessage()));
			// If the item cannot be opened or read, the state drops from META to
			// SCAN_ERROR. The new adapter is built before the scan item is visited, so
			// only the downgraded entry is written.
			indexEntryAdapter = new IndexEntryAdapter(metaChangeEvent.getIndexItem(), IndexEntryState.SCAN_ERROR, itemCounter);
		}

		metaChangeEvent.getScanItem().accept(indexEntryAdapter);
		writeIndexEntry(indexEntryAdapter);
	}

	/**
	 * A link keeps META through nodeOrLinkState and takes its extra data from the scan; links
	 * never touch the hard link registry.
	 */
	@Override
	public void visit(LinkMetaChangeEvent metaChangeEvent)
	{
		TreePath path = metaChangeEvent.getScanLink().getPath();
		LOGGER.debug(strRes.format("meta.changed.event", path.isEmpty() ? "" : path.getFullPath(separator)));
		accumulatorChangeEventVisitor.visit(metaChangeEvent);
		IndexEntryAdapter indexEntryAdapter = new IndexEntryAdapter(metaChangeEvent.getIndexLink(), IndexEntryState.META, itemCounter);
		metaChangeEvent.getScanLink().accept(indexEntryAdapter);
		writeIndexEntry(indexEntryAdapter);
	}

	/**
	 * The item gets a new id and CHANGED state but keeps the previous thumbprint, because a
	 * previous entry exists; its extra data comes from the scan.
	 */
	@Override
	public void visit(ItemDataChangeEvent dataChangeEvent)
	{
		TreePath path = dataChangeEvent.getScanItem().getPath();
		LOGGER.debug(strRes.format("data.changed.event", path.isEmpty() ? "" : path.getFullPath(separator)));
		accumulatorChangeEventVisitor.visit(dataChangeEvent);

		IndexEntryAdapter indexEntryAdapter = new IndexEntryAdapter(dataChangeEvent.getIndexItem(), IndexEntryState.CHANGED, itemCounter);
		dataChangeEvent.getScanItem().accept(indexEntryAdapter);
		writeIndexEntry(indexEntryAdapter);
	}

	@Override
	public void visit(AddedChangeEvent addedChangeEvent)
	{
		// Added and deleted events are both written as new entries (items CHANGED, nodes and links
		// REST) with no previous entry.
		addContent(addedChangeEvent.getScanEntry(), () -> accumulatorChangeEventVisitor.visit(addedChangeEvent));
	}

	@Override
	public void visit(DeletedChangeEvent deletedChangeEvent)
	{
		addContent(deletedChangeEvent.getScanEntry(), () -> accumulatorChangeEventVisitor.visit(deletedChangeEvent));
	}

	/**
	 * visitEvent runs before the entry is built, so the accumulator sees the event even if writing
	 * fails. With no previous entry, an added item gets Thumbprint.NONE and records -1 in the
	 * lookup.
	 */
	private void addContent(ScanEntry scanEntry, Runnable visitEvent)
	{
		TreePath path = scanEntry.getPath();
		// The guard skips building the formatted string when debug output is off.
		if (LOGGER.isDebugEnabled())
		{
			String event = String.format("%s (%s)",
					path.isEmpty() ? "" : path.getFullPath(separator),
					scanEntry.getClass().getSimpleName());
			LOGGER.debug(strRes.format("added.event", event));
		}
		visitEvent.run();

		IndexEntryAdapter indexEntryAdapter = new IndexEntryAdapter(null, CHANGED, itemCounter);
		scanEntry.accept(indexEntryAdapter);
		writeIndexEntry(indexEntryAdapter);
	}

	@Override
	public void visit(ItemMissingChangeEvent payloadChangeEvent)
	{
		TreePath path = payloadChangeEvent.getScanItem().getPath();
		LOGGER.debug(strRes.format("missing.event", path.isEmpty() ? "" : path.getFullPath(separator)));
		accumulatorChangeEventVisitor.visit(payloadChangeEvent);

		IndexEntryState state = getMissingState(payloadChangeEvent);
		IndexEntryAdapter indexEntryAdapter = new IndexEntryAdapter(payloadChangeEvent.getIndexItem(), state, itemCounter);
		payloadChangeEvent.getScanItem().accept(indexEntryAdapter);
		writeIndexEntry(indexEntryAdapter);
	}

	private IndexEntryState getMissingState(ItemMissingChangeEvent payloadChangeEvent)
	{
		// A missing platform payload is recorded as SERVER_ERROR. Any other missing channel is
		// recorded as PROCESS_ERROR.
		if (payloadChangeEvent.getChannelIds().contains(PayloadTypeId.PLATFORM_ID))
		{
			// When the channel set holds the platform id alongside other channels, SERVER_ERROR
			// still wins.
			return SERVER_ERROR;
		}
		else
		{
			return PROCESS_ERROR;
		}
	}

	/**
	 * Removed events only update the accumulator, so the removed path is left out of what this
	 * visitor writes.
	 */
	@Override
	public void visit(RemovedChangeEvent removedChangeEvent)
	{
		accumulatorChangeEventVisitor.visit(removedChangeEvent);
	}

	@Override
	public void visit(ErrorChangeEvent errorChangeEvent)
	{
		accumulatorChangeEventVisitor.visit(errorChangeEvent);
		Optional<IndexEntry> indexOptional = errorChangeEvent.getIndexEntry();
		if (indexOptional.isPresent())
		{
			IndexEntry indexEntry = indexOptional.get();
			// One writer visitor is shared by every entry this event writes.
			EstimationScanEntryPreIndexWriterVisitor preIndexWriterVisitor = createPreIndexWriterVisitor();
			// Items, links and nodes are rewritten as SCAN_ERROR. Listing and node
			// markers are copied unchanged so the tree structure stays balanced. An event with no
			// index entry writes nothing.
			indexEntry.accept(new IndexEntryVisitor()
			{
				@Override
				public void visit(IndexItemCommonEntry entry)
				{
					// The old id is recorded before the rewritten item is written, and the item
					// takes the next counter value. For example, old id 12 with the counter at 5
					// writes 12 to the lookup and an item with id 5.
					addPreviousLookupIndexId(entry.getId());
					writeErrorEntry(entry.id(itemCounter.getAndIncrement()), preIndexWriterVisitor);
				}

				@Override
				public void visit(IndexLinkCommonEntry entry)
				{
					// Links and nodes are not renumbered and add no lookup record.
					writeErrorEntry(entry, preIndexWriterVisitor);
				}

				@Override
				public void visit(IndexNodeCommonEntry entry)
				{
					writeErrorEntry(entry, preIndexWriterVisitor);
				}

				@Override
				public void visit(IndexNodeListingStartMarkerEntry entry)
				{
					// A fresh marker is built from the previous marker's path and extra data and
					// written as is.
					IndexEntry startMarkerEntry = new IndexNodeListingStartMarkerEntry(entry.getPath(), entry.getExtra());
					startMarkerEntry.accept(preIndexWriterVisitor);
				}

				@Override
				public void visit(IndexNodeListingEndMarkerEntry entry)
				{
					IndexEntry endMarkerEntry = new IndexNodeListingEndMarkerEntry(entry.getPath());
					endMarkerEntry.accept(preIndexWriterVisitor);
				}

				@Override
				public void visit(IndexNodeEndMarkerEntry entry)
				{
					IndexEntry nodeEndMarkerEntry = new IndexNodeEndMarkerEntry(entry.getPath());
					nodeEndMarkerEntry.accept(preIndexWriterVisitor);
				}
			});
		}
	}

	/**
	 * Visitor methods cannot throw IOException, so a lookup write failure becomes an unchecked
	 * IllegalStateException that stops handling the event.
	 */
	private void addPreviousLookupIndexId(int id)
	{
		try
		{
			previousIndexIdWriter.writeId(id);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new writer visitor per write, all feeding the same indexWriter.
	 */
	private EstimationScanEntryPreIndexWriterVisitor createPreIndexWriterVisitor()
	{
		return new EstimationScanEntryPreIndexWriterVisitor(indexWriter);
	}

	/**
	 * The entry is written first and its lookup record second. Each item written here adds exactly
	 * one lookup record, which is -1 when the item had no previous entry.
	 */
	private void writeIndexEntry(IndexEntryAdapter indexEntryAdapter)
	{
		EstimationScanEntryPreIndexWriterVisitor preIndexWriterVisitor = createPreIndexWriterVisitor();
		IndexEntry indexEntry = indexEntryAdapter.getIndexEntry();
		indexEntry.accept(preIndexWriterVisitor);

		if (indexEntry instanceof IndexItemCommonEntry)
		{
			int previousIndexId = indexEntryAdapter.getPreviousIndexId();
			addPreviousLookupIndexId(previousIndexId);
			int newIndexId = ((IndexItemCommonEntry) indexEntry).getId();
			// Traces only when the item had a previous id that differs from its new one. For
			// example, previous 7 and new 3 logs a mapping, while an added item with -1 logs
			// nothing.
			if (LOGGER.isTraceEnabled() && (previousIndexId != -1) && (previousIndexId != newIndexId))
			{
				LOGGER.trace("Pre-index item written, ID mapped from {} to {}", previousIndexId, newIndexId);
			}
		}
	}

	/**
	 * Items, links and nodes all pass through here, with SCAN_ERROR replacing whatever state the
	 * previous entry had.
	 */
	private void writeErrorEntry(IndexCommonEntry entry, EstimationScanEntryPreIndexWriterVisitor preIndexWriterVisitor)
	{
		IndexCommonEntry newEntry = entry.state(SCAN_ERROR);
		newEntry.accept(preIndexWriterVisitor);
	}

	/**
	 * Builds one index entry from a scan entry, a previous index entry and a target state. After a
	 * visit, getIndexEntry returns the result; before any visit it returns null.
	 */
	private static class IndexEntryAdapter extends ScanEntryVisitorAdapter
	{

		private final IndexEntryState state;
		/**
		 * Null for added and deleted events.
		 */
		private final IndexEntry previousIndexEntry;
		private final boolean absentPreviousIndexEntry;
		/**
		 * Set by the visit methods and null until a scan entry has visited.
		 */
		private IndexEntry indexEntry;
		private final AtomicInteger itemCounter;

		IndexEntryAdapter(IndexEntry previousIndexEntry, IndexEntryState state,
				AtomicInteger itemCounter)
		{
			this.previousIndexEntry = previousIndexEntry;
			this.state = state;
			this.absentPreviousIndexEntry = previousIndexEntry == null;
			this.itemCounter = itemCounter;
		}

		public IndexEntry getIndexEntry()
		{
			return indexEntry;
		}

		/**
		 * -1 stands for no previous entry. Asking for the id of a previous node or link throws
		 * IllegalStateException.
		 */
		int getPreviousIndexId()
		{
			if (absentPreviousIndexEntry)
			{
				return -1;
			}

			Preconditions.checkState(previousIndexEntry instanceof IndexItemCommonEntry,
					"The previous Index Id should only be queried for items");
			IndexItemCommonEntry previousEntry = (IndexItemCommonEntry) this.previousIndexEntry;
			return previousEntry.getId();
		}

		@Override
		public void visit(ScanItem scanItem)
		{
			// The cast succeeds for a null previous entry, and previousEntry is then only
			// dereferenced in REST state, which added content never uses.
			IndexItemCommonEntry previousEntry = (IndexItemCommonEntry) this.previousIndexEntry;

			ExtraMap extraMap;
			if (state.equals(REST))
			{
				extraMap = previousEntry.getExtra();
			}
			else
			{
				extraMap = scanItem.getExtra();
			}

			// Every item gets a fresh id here, whatever its previous id was. writeIndexEntry
			// records the old id in the lookup so the two can be matched later. REST keeps
			// the previous extra data; every other state takes it from the scan.
			indexEntry = new IndexItemCommonEntry(
					itemCounter.getAndIncrement(),
					scanItem.getPath(),
					scanItem.getChangeTime(),
					scanItem.getLastModified(),
					scanItem.getSize(),
					"STANDARD",
					absentPreviousIndexEntry ? Thumbprint.NONE : getThumbprint(),
					extraMap).state(state);
		}

		/**
		 * Nodes keep their previous id when there is one, so only items are renumbered. For
		 * example, a previous node with id 4 yields a new node entry with id 4 and the mapped
		 * state.
		 */
		@Override
		public void visit(ScanNode scanNode)
		{
			this.indexEntry = new IndexNodeCommonEntry(
					scanNode.getPath(),
					scanNode.getChangeTime(),
					scanNode.getLastModified(),
					scanNode.getExtra()).state(nodeOrLinkState());

			if (!absentPreviousIndexEntry)
			{
				IndexNodeCommonEntry indexEntry = (IndexNodeCommonEntry) this.previousIndexEntry;
				this.indexEntry = ((IndexNodeCommonEntry) this.indexEntry).id(indexEntry.getId());
			}
		}

		/**
		 * The previous entry is written back unchanged, keeping its id and state.
		 */
		@Override
		public void visit(ScanError scanError)
		{
			indexEntry = previousIndexEntry; // no modification
		}

		/**
		 * A link copies no previous id; in REST it takes only the previous link's extra data.
		 */
		@Override
		public void visit(ScanNodeLink scanNodeLink)
		{
			indexEntry = new IndexLinkCommonEntry(
					scanNodeLink.getPath(),
					scanNodeLink.getChangeTime(),
					scanNodeLink.getLastModified(),
					LinkType.NODE,
					state.equals(REST) ? ((IndexLinkCommonEntry) previousIndexEntry).getExtra() : scanNodeLink.getExtra()
			).state(nodeOrLinkState());
		}

		@Override
		public void visit(ScanNodeListingStart listingStart)
		{
			// Markers are copied from the scan and take no state, previous entry or id.
			indexEntry = new IndexNodeListingStartMarkerEntry(listingStart.getPath(), listingStart.getExtra());
		}

		@Override
		public void visit(ScanNodeListingEnd listingEnd)
		{
			indexEntry = new IndexNodeListingEndMarkerEntry(listingEnd.getPath());
		}

		@Override
		public void visit(ScanNodeEnd nodeEnd)
		{
			indexEntry = new IndexNodeEndMarkerEntry(nodeEnd.getPath());
		}

		/**
		 * Nodes and links may never be CHANGED, so an added one keeps the REST state it is built
		 * with.
		 */
		private IndexEntryState nodeOrLinkState()
		{
			// META and error states pass through unchanged, so a META link stays META.
			return state == CHANGED ? REST : state;
		}

		/**
		 * Callers must ensure that the previous entry exists and is an item, or this cast fails.
		 */
		private Thumbprint getThumbprint()
		{
			IndexItemCommonEntry indexEntry = (IndexItemCommonEntry) previousIndexEntry;
			return indexEntry.getThumbprint();
		}
	}
}
