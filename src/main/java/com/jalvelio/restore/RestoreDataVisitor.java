/*
 * Restores a backup onto an output mount by visiting index entries in stream order: items, item
 * and node links, nodes, and node start and end markers. Node entries are not created when seen.
 * They wait in two path-keyed maps until restoreParents creates them for their first restored
 * child, or until their listing start marker creates them when empty nodes are wanted. Item bytes
 * come either from the hash itself or from a payload stream opened through the provider.
 * getPayloadEntryResult walks that stream forward, and pendingEntry holds one read-ahead entry for
 * a later item. Every outcome is tallied in the accumulator's execution statistics, and
 * cancellation raises RestoreCancelledException.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.scan.EntryOutput;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemWriter;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.jalvelio.security.CipherDecryptionException;
import com.jalvelio.snapshot.GeneralPayloadFormatException;
import com.jalvelio.snapshot.PayloadReader;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public visit method turns an InterruptedIOException from its helpers into
 * PayloadInterruptedException, because the visitor interface methods declare no checked
 * exceptions.
 */
public final class RestoreDataVisitor
	implements IndexEntryVisitor
{
	private static final Logger LOGGER = LoggerFactory.getLogger( RestoreDataVisitor.class );

	/**
	 * Used only to build the full path text for debug logging.
	 */
	private final Joiner joiner = Joiner.on( File.separator );
	/**
	 * One 64 KiB buffer is handed to every readChunk call and reused for all items, so one
	 * instance serves one restore stream at a time.
	 */
	private final ByteBuffer buffer = ByteBuffer.allocate( 64 * 1024 );
	private final PayloadReaderProvider payloadReaderProvider;
	private final MountOutput mountOutput;
	private final RestoreAccumulator statistics;
	private final CancellationToken cancellationToken;
	private final StringResource strRes;
	/**
	 * When true, createDigest demands a COMPOUND hash and the restored bytes are rehashed and
	 * compared with it after a completed write.
	 */
	private final boolean compareHash;
	/**
	 * Passed to every output factory; it also gates the separate writeExtra call made for nodes.
	 */
	private final boolean restoreExtra;
	/**
	 * When true, a node is created at its listing start marker even if no child of it is ever
	 * restored.
	 */
	private final boolean restoreEmpty;
	/**
	 * Passed to create and createWriter; every caller treats FileAlreadyExistsException from them
	 * as a skip with a warning, not an error.
	 */
	private final boolean overwrite;

	/**
	 * Node entries waiting to be created. An entry leaves the map when its node is created, or at
	 * its end marker if nothing needed it.
	 */
	private final Map<TreePath, IndexNodeCommonEntry> nodes = Maps.newHashMap();
	/**
	 * Filled only when restoreEmpty is false; restoreNode takes the node's extra data from the
	 * marker kept here.
	 */
	private final Map<TreePath, IndexNodeListingStartMarkerEntry> nodeListingStartMarkers = Maps.newHashMap();
	/**
	 * An entry already read whose id is higher than the item asked for; it is kept for its own item.
	 */
	private PayloadEntryReaderResult pendingEntry;

	public RestoreDataVisitor( final PayloadReaderProvider payloadReaderProvider,
                               final MountOutput mountOutput,
                               final RestoreAccumulator accumulator,
                               final CancellationToken cancellationToken,
                               final StringResource strRes,
                               final boolean compareHash,
                               final boolean restoreExtra,
                               final boolean restoreEmpty,
                               final boolean overwrite )
	{
		this.payloadReaderProvider = payloadReaderProvider;
		this.mountOutput = mountOutput;
		this.statistics = accumulator;
		this.cancellationToken = cancellationToken;
		this.strRes = strRes;
		this.compareHash = compareHash;
		this.restoreExtra = restoreExtra;
		this.restoreEmpty = restoreEmpty;
		this.overwrite = overwrite;
	}

	/**
	 * Writes extra data for an already created output only when the flag is set. A plain I/O
	 * failure only adds a warning, so the output still counts as restored.
	 */
	private void restoreExtra( EntryOutput output )
		throws InterruptedIOException
	{
		if ( restoreExtra )
		{
			try
			{
				output.writeExtra();
			}
			catch ( InterruptedIOException ex )
			{
				// InterruptedIOException is a subclass of IOException, so it must be caught first
				// and rethrown. Otherwise the next catch would turn an interruption into a
				// warning. The same order is kept throughout this class.
				throw ex;
			}
			catch ( IOException ex )
			{
				statistics.getExecution().addWarning();
				LOGGER.warn( strRes.getString( "restore.extra.data.failed" ),
				             output.getOutputPath(), ex.getMessage(), ex );
			}
		}
	}

	/**
	 * Screens the item by its index state, creates its waiting parent nodes, then chooses how to
	 * restore its content from the hash type.
	 */
	@Override
	public void visit( final IndexItemCommonEntry indexItemEntry )
	{
		try
		{
			if ( LOGGER.isDebugEnabled() )
				LOGGER.debug( strRes.getString( "restoring" ), indexItemEntry.getPath().getFullPath( joiner ) );

			final Hash hash = indexItemEntry.getThumbprint().getHash();

			switch ( indexItemEntry.getState() )
			{
				// An errored item that still carries a hash keeps data from an earlier backup. It
				// is restored with a warning (break falls through to the restore below); without a
				// hash nothing can be written, so it is only an error.
				case SCAN_ERROR:
				case PROCESS_ERROR:
					if ( hash.getType() == HashType.NONE)
					{
						statistics.getExecution().addItemError( indexItemEntry.getPath() );
						LOGGER.error( strRes.getString( "item.could.not.be.restored" ),
						              mountOutput.getOutputPath( indexItemEntry.getPath() ) );
						return;
					}

					statistics.getExecution().addWarning();
					LOGGER.warn( strRes.getString( "0.has.been.restored.from.an.older.backup" ),
					             mountOutput.getOutputPath( indexItemEntry.getPath() ) );
					break;
				// Unlike the cases above, this adds the item size to the skipped total and returns
				// before any parent node is created.
				case SERVER_ERROR:
					statistics.getExecution().addItemError( indexItemEntry.getPath() );
					statistics.getExecution().addSkippedItem( indexItemEntry.getThumbprint().getSize() );
					LOGGER.error( strRes.getString( "an.error.has.been.encountered.with.this.item.on.the.storageserver" ),
					              mountOutput.getOutputPath( indexItemEntry.getPath() ) );
					return;
			}

			// Parent nodes are created only for items that passed the state checks, so an item
			// that returns early leaves its parents waiting.
			restoreParents( indexItemEntry );

			switch ( hash.getType() )
			{
				// A NONE hash in any other state still gets its parents created but no output; an
				// empty item presumably takes this path.
				case NONE:
					return;
				// The item's whole content is stored in the hash bytes, so no payload stream is
				// needed.
				case EMBEDDED:
					restoreEmbeddedItem( indexItemEntry, hash );
					return;
				case MD5:
				case SHA256:
				case COMPOUND:
					restorePayloadItem( indexItemEntry, hash );
					return;
				default:
					throw new IllegalStateException( "unknown hash type: " + hash.getType() );
			}
		}
		catch ( InterruptedIOException ex )
		{
			throw new PayloadInterruptedException( ex );
		}
	}

	/**
	 * Returns null when the item must be skipped; the statistics and log are already updated then,
	 * so callers only have to return.
	 */
	private ItemWriter createItemWriter( final IndexItemCommonEntry indexItemEntry,
	                                     final ItemOutput itemOutput )
		throws InterruptedIOException
	{
		try
		{
			return itemOutput.createWriter( overwrite );
		}
		catch ( FileAlreadyExistsException ex )
		{
			LOGGER.warn( strRes.getString( "this.item.already.exists.skipping" ),
			             itemOutput.getOutputPath() );
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedItem( indexItemEntry.getThumbprint().getSize() );
			return null;
		}
		catch ( InterruptedIOException ex )
		{
			throw ex;
		}
		catch ( final IOException e )
		{
			logError( itemOutput, e );
			statistics.getExecution().addItemError( indexItemEntry.getPath() );
			statistics.getExecution().addSkippedItem( indexItemEntry.getThumbprint().getSize() );
			return null;
		}
	}

	private void logError( final ItemOutput itemOutput,
	                       final IOException e )
	{
		// A message containing that bracketed marker selects the privilege-specific message key;
		// any other message, or none, selects the generic one.
		final boolean privilegeError = ( e.getMessage() != null && e.getMessage().contains( "[1314]" ) );
		final String key = privilegeError ?
		                   "this.item.could.not.be.created.privilege.skipping" :
		                   "this.item.could.not.be.created.skipping";
		LOGGER.error( strRes.getString( key ), itemOutput.getOutputPath(), e.getMessage(), e );
	}

	/**
	 * Writes the bytes held in the hash straight to a new output, reporting progress per write and
	 * checking for cancellation before starting and after each write.
	 */
	private void restoreEmbeddedItem( final IndexItemCommonEntry item,
	                                  final Hash hash )
		throws InterruptedIOException
	{
		final ItemOutput itemOutput = mountOutput.createItem( item.getPath(),
		                                                      item.getThumbprint().getSize(),
		                                                      item.getDataFormat(),
		                                                      item.getLastModified(),
		                                                      item.getExtra(),
		                                                      restoreExtra );
		final ItemWriter writer = createItemWriter( item, itemOutput );

		if ( writer == null )
			return;

		statistics.getExecution().startCurrent( item.getPath(), item.getThumbprint().getSize() );

		try
		{
			try {
				if ( cancellationToken.isCancelled() )
					throw new RestoreCancelledException( strRes, cancellationToken );

				writer.start();

				final byte[] data = hash.getData();

				int offset = 0;
				int length = data.length;
				// write may store fewer bytes than asked, so the loop advances by what it returns.
				// For 10 bytes, a write of 4 leaves offset 4 and length 6 for the next call.
				while ( length > 0 )
				{
					final int wrote = writer.write( data, offset, length );
					offset += wrote;
					length -= wrote;
					statistics.getExecution().addCurrentPosition( wrote );

					if ( cancellationToken.isCancelled() )
						throw new RestoreCancelledException( strRes, cancellationToken );
				}

				writer.commit();
			}
			finally
			{
				// Runs on success, failure or cancellation alike, so the writer is released and
				// the progress marker cleared before any exception leaves.
				writer.close();
				statistics.getExecution().resetCurrent();
			}

			// Reached only when start, all writes, commit and close succeeded.
			statistics.getExecution().addItem( item.getPath(), item.getThumbprint().getSize() );
			LOGGER.info( strRes.getString( "restored" ), itemOutput.getOutputPath() );
		}
		catch ( InterruptedIOException ex )
		{
			throw ex;
		}
		catch ( IOException e )
		{
			LOGGER.error( MessageFormat.format( strRes.getString( "could.not.restore.item.0.1" ),
			                                    itemOutput.getOutputPath(), e.getMessage() ), e );

			statistics.getExecution().addItemError( item.getPath() );
			statistics.getExecution().addSkippedItem( item.getThumbprint().getSize() );
		}
	}

	/**
	 * Finds this item's entry in the payload stream and writes it out, retrying while read errors
	 * occur and the provider stays open. It then acts on the final status: abort the whole
	 * restore, skip the item, or verify and count it.
	 */
	private void restorePayloadItem( final IndexItemCommonEntry item,
	                                 final Hash hash )
		throws InterruptedIOException
	{
		// Null unless compareHash is set and the algorithm is available; null turns verification
		// off for this item.
		final MessageDigest entryDigest = createDigest( hash );
		final ItemOutput itemOutput = mountOutput.createItem( item.getPath(),
		                                                      item.getThumbprint().getSize(),
		                                                      item.getDataFormat(),
		                                                      item.getLastModified(),
		                                                      item.getExtra(),
		                                                      restoreExtra );

		// With no open stream no writer is made, so nothing is created on disk; this path records
		// an error but adds no skipped size.
		if ( !payloadReaderProvider.isOpen() )
		{
			statistics.getExecution().addItemError( item.getPath() );
			LOGGER.error( strRes.getString( "this.item.cannot.be.restored.no.data.available" ),
			              itemOutput.getOutputPath() );
			return;
		}

		final ItemWriter writer = createItemWriter( item, itemOutput );

		if ( writer == null )
			return;

		// Stays READ_ERROR if every attempt fails in reading, so the switch below aborts the
		// restore.
		RestoreEntryStatus restoreEntryStatus = RestoreEntryStatus.READ_ERROR;

		try
		{
			while ( payloadReaderProvider.isOpen() )
			{
				final PayloadEntryReaderResult payloadEntryReaderResult;
				try
				{
					payloadEntryReaderResult = getPayloadEntryResult( item.getId() );
				}
				catch ( InterruptedIOException ex )
				{
					throw ex;
				}
				catch ( final IOException ex )
				{
					// Marks the stream unusable; the loop condition then decides whether another
					// attempt happens.
					payloadReaderProvider.closed();
					restoreEntryStatus = RestoreEntryStatus.READ_ERROR;
					final String message = Throwables.getRootCause( ex ).getMessage();
					final String formattedMessage = message == null ?
					                                strRes.getString( "undetermined.cause" ) :
					                                message;
					LOGGER.warn( MessageFormat.format( strRes.getString( "could.not.read.item.0.1" ),
					                                             itemOutput.getOutputPath(),
					                                             formattedMessage ),
					             ex );
					continue;
				}

				// The stream ended before any entry for this id, so the item has no data. The
				// return still runs the finally block but skips the status switch.
				if ( payloadEntryReaderResult.getType() == PayloadEntryReaderResult.Type.END_OF_ENTRIES)
				{
					payloadReaderProvider.closed();

					statistics.getExecution().addItemError( item.getPath() );
					LOGGER.error( strRes.getString( "this.item.cannot.be.restored.no.data.available" ),
					              itemOutput.getOutputPath() );
					return;
				}

				Preconditions.checkState( payloadEntryReaderResult.getType() == PayloadEntryReaderResult.Type.ENTRY,
				                          "entry expected" );

				final PayloadEntryReader payloadEntryReader = ( (EntryResult)payloadEntryReaderResult ).getReader();
				final PayloadEntryHeader header = payloadEntryReader.header();

				// The stream holds a placeholder for this item with no content.
				if ( header.getType() == PayloadEntryHeader.Type.MISSING )
				{
					statistics.getExecution().addItemError( item.getPath() );
					LOGGER.error( strRes.getString( "this.item.cannot.be.restored.no.data.available" ),
					              itemOutput.getOutputPath() );
					return;
				}

				// getPayloadEntryResult returns only entries with an id at or above the one asked
				// for. A higher id belongs to a later item, so it is kept for that item: asking
				// for 7 and meeting 9 parks entry 9 and fails item 7, and the next request for 9
				// gets it back without reading.
				if ( item.getId() != header.getItemId() )
				{
					pendingEntry = payloadEntryReaderResult;
					statistics.getExecution().addItemError( item.getPath() );
					LOGGER.error( strRes.getString( "this.item.cannot.be.restored.no.data.available" ),
					              itemOutput.getOutputPath() );
					return;
				}

				// READ_ERROR means the stream failed partway, so the loop tries again;
				// writer.start is then called again for the same writer. Any other status ends the
				// attempts.
				restoreEntryStatus = restorePayloadEntry( item, writer, payloadEntryReader, entryDigest, hash );

				if ( restoreEntryStatus != RestoreEntryStatus.READ_ERROR )
					break;
			}
		}
		finally
		{
			try
			{
				// Runs even after the early returns above; a close failure there is logged, but
				// that path never reaches the status switch.
				writer.close();
				statistics.getExecution().resetCurrent();
			}
			catch ( InterruptedIOException ex )
			{
				throw ex;
			}
			catch ( IOException e )
			{
				LOGGER.error( MessageFormat.format( strRes.getString( "could.not.restore.item.0.1" ),
				                                    itemOutput.getOutputPath(), e.getMessage() ), e );

				// A failed close turns any status, including a completed write or a read error,
				// into a skip.
				restoreEntryStatus = RestoreEntryStatus.SKIP_ERROR;
			}
		}

		switch ( restoreEntryStatus )
		{
			// A read error that could not be retried removes the partial output and aborts the
			// whole restore, not just this item.
			case READ_ERROR:
				statistics.getExecution().addItemError( item.getPath() );
				statistics.getExecution().addSkippedItem( item.getThumbprint().getSize() );
				LOGGER.error( strRes.getString( "could.not.read.item.from.payload" ),
				              itemOutput.getOutputPath() );
				LOGGER.info( strRes.getString( "cleaning.up.output.of" ),
				             itemOutput.getOutputPath() );

				try
				{
					itemOutput.delete();
				}
				catch ( InterruptedIOException ex )
				{
					throw ex;
				}
				catch ( IOException e )
				{
					LOGGER.error( strRes.getString( "could.not.cleanup.output" ),
					              itemOutput.getOutputPath(), e );
				}

				throw new PayloadRestoreException( strRes.getString( "restore.aborted.no.more.retries.available" ) );
			case SKIP_ERROR:
				statistics.getExecution().addItemError( item.getPath() );
				statistics.getExecution().addSkippedItem( item.getThumbprint().getSize() );
				break;
			// A digest mismatch is logged and counted as an item error, yet the item is still
			// counted as restored below.
			case COMPLETED:
				if ( entryDigest != null ) //full hash is known the item can be validated
				{
					if (!Arrays.equals( entryDigest.digest(), hash.getData() ))
					{
						statistics.getExecution().addItemError( item.getPath() );
						LOGGER.error( strRes.getString( "corruption.detected.in.restored.item" ), itemOutput.getOutputPath() );
					}
				}

				statistics.getExecution().addItem( item.getPath(), item.getThumbprint().getSize() );
				LOGGER.info( strRes.getString( "restored" ), itemOutput.getOutputPath() );
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the digest for whole-item verification, using the algorithm named by the hash type.
	 * It throws IllegalArgumentException when compareHash is on and the hash is not COMPOUND, and
	 * returns null when the algorithm is unknown.
	 */
	private MessageDigest createDigest( final Hash hash )
	{
		if ( compareHash )
		{
			Preconditions.checkArgument( hash.getType() == HashType.COMPOUND,
			                             "Thumb print hash type expected to be of type {}", hash.getType() );
			try
			{
				return MessageDigest.getInstance( hash.getType().algorithm );
			}
			catch ( NoSuchAlgorithmException ex )
			{
				LOGGER.warn( strRes.getString( "unknown.hash.algorithm" ), hash, ex );
			}
		}

		return null;
	}

	/**
	 * Streams one payload entry into the writer chunk by chunk until the END chunk, then commits.
	 * Corrupt data, an ERROR chunk or a write failure gives SKIP_ERROR; any other read failure
	 * gives READ_ERROR so the caller retries.
	 */
	private RestoreEntryStatus restorePayloadEntry( final IndexItemCommonEntry item,
	                                                final ItemWriter writer,
	                                                final PayloadEntryReader payloadEntryReader,
	                                                final MessageDigest entryDigest,
	                                                final Hash hash )
		throws InterruptedIOException
	{
		try
		{
			statistics.getExecution().startCurrent( item.getPath(), item.getThumbprint().getSize() );
			writer.start();
		}
		catch ( InterruptedIOException ex )
		{
			throw ex;
		}
		catch ( IOException e )
		{
			LOGGER.error( MessageFormat.format( strRes.getString( "could.not.restore.item.0.1" ),
			                                    mountOutput.getOutputPath( item.getPath() ), e.getMessage() ), e );

			// Reading the rest of the entry leaves the stream at the next entry, so the following
			// item can still be read. If that fails the stream position is unknown, so the
			// provider is marked closed.
			try
			{
				payloadEntryReader.consumeFully();
			}
			catch ( InterruptedIOException ex )
			{
				throw ex;
			}
			catch ( IOException ex )
			{
				LOGGER.warn( strRes.getString( "could.not.consume.item.payload.for" ),
				             mountOutput.getOutputPath( item.getPath() ), ex );
				payloadReaderProvider.closed();
			}

			return RestoreEntryStatus.SKIP_ERROR;
		}

		//prepare full hash as well if it is available
		MessageDigest blockDigest = null;
		if ( entryDigest != null ) //this marks that the full hash is available and can be checked
		{
			// The same digest object is passed again on each retry of an item, so bytes hashed by
			// an earlier failed attempt must be dropped.
			entryDigest.reset();
			try
			{
				// A COMPOUND hash is rebuilt as the entry digest of the concatenated per-block MD5
				// values. If MD5 is unavailable blockDigest stays null, verification is skipped,
				// and the entry digest then matches an empty input.
				blockDigest = MessageDigest.getInstance( "MD5" );
			}
			catch ( NoSuchAlgorithmException e )
			{
				LOGGER.error( strRes.getString( "unknown.hash.algorithm" ), "MD5", e );
			}
		}

		while ( true )
		{
			if ( cancellationToken.isCancelled() )
				throw new RestoreCancelledException( strRes, cancellationToken );

			final Chunk chunk;
			try
			{
				chunk = payloadEntryReader.readChunk( buffer );
			}
			catch ( InterruptedIOException ex )
			{
				throw ex;
			}
			catch ( CipherDecryptionException | GeneralPayloadFormatException e )
			{
				LOGGER.error( strRes.getString( "could.not.restore.item.payload.for.data.corrupted" ),
				              mountOutput.getOutputPath( item.getPath() ), e );
				payloadReaderProvider.closed();
				return RestoreEntryStatus.SKIP_ERROR;
			}
			catch ( IOException e )
			{
				LOGGER.warn( strRes.getString( "could.not.read.item.from.payload" ),
				             mountOutput.getOutputPath( item.getPath() ), e );
				payloadReaderProvider.closed();
				return RestoreEntryStatus.READ_ERROR;
			}

			// Only a successful commit counts the entry's read length as processed and ends the
			// loop as COMPLETED.
			if ( chunk.getType() == Chunk.Type.END )
			{
				try
				{
					writer.commit();
				}
				catch ( InterruptedIOException ex )
				{
					throw ex;
				}
				catch ( IOException e )
				{
					LOGGER.error( MessageFormat.format( strRes.getString( "could.not.restore.item.0.1" ),
					                                    mountOutput.getOutputPath( item.getPath() ), e.getMessage() ), e );
					return RestoreEntryStatus.SKIP_ERROR;
				}
				statistics.getExecution().addProcessedSize( payloadEntryReader.getReadLength() );
				break;
			}

			// The entry holds no usable data. The item is skipped without consuming the rest of
			// the entry.
			if ( chunk.getType() == Chunk.Type.ERROR )
			{
				LOGGER.error( strRes.getString( "could.not.restore.item.payload.for.no.data.available" ),
				              mountOutput.getOutputPath( item.getPath() ) );
				return RestoreEntryStatus.SKIP_ERROR;
			}

			Preconditions.checkState( chunk.getType() == Chunk.Type.DATA, "only data chunks supported" );

			if ( cancellationToken.isCancelled() )
				throw new RestoreCancelledException( strRes, cancellationToken );

			try
			{
				final byte[] data = chunk.getData();
				int offset = chunk.getDataOffset();
				int length = chunk.getDataLength();

				while ( length > 0 )
				{
					final int wrote = writer.write( data, offset, length );
					offset += wrote;
					length -= wrote;
					statistics.getExecution().addCurrentPosition( wrote );

					if ( cancellationToken.isCancelled() )
						throw new RestoreCancelledException( strRes, cancellationToken );
				}
			}
			catch ( InterruptedIOException ex )
			{
				throw ex;
			}
			catch ( IOException e )
			{
				LOGGER.error( MessageFormat.format( strRes.getString( "could.not.restore.item.0.1" ),
				                                    mountOutput.getOutputPath( item.getPath() ), e.getMessage() ), e );

				try
				{
					payloadEntryReader.consumeFully();
				}
				catch ( InterruptedIOException ex )
				{
					throw ex;
				}
				catch ( IOException ex )
				{
					LOGGER.warn( strRes.getString( "could.not.consume.item.payload.for" ),
					             mountOutput.getOutputPath( item.getPath() ), ex );
					payloadReaderProvider.closed();
				}

				return RestoreEntryStatus.SKIP_ERROR;
			}

			if ( entryDigest != null && blockDigest != null ) //full hash is available
			{
				// Blocks are counted from the start of each chunk. With block size B, a chunk of
				// 2.5B bytes feeds three block digests of B, B and 0.5B bytes into the entry
				// digest.
				for ( int i = 0; i < chunk.getDataLength(); i += hash.getBlockSize() )
				{
					blockDigest.reset();
					blockDigest.update( chunk.getData(),
					                    chunk.getDataOffset() + i,
					                    Math.min( chunk.getDataLength() - i, hash.getBlockSize() ) );
					entryDigest.update( blockDigest.digest() );
				}
			}
		}

		return RestoreEntryStatus.COMPLETED;
	}

	/**
	 * Returns the next entry whose id is at or above id, or END_OF_ENTRIES. A parked entry is
	 * tried first: it is returned if it qualifies, and otherwise consumed and dropped.
	 */
	private PayloadEntryReaderResult getPayloadEntryResult( final int id )
		throws IOException
	{
		if ( pendingEntry != null )
		{
			final PayloadEntryReaderResult pending = pendingEntry;
			pendingEntry = null;
			final PayloadEntryReader pendingReader = ( (EntryResult)pending ).getReader();
			if ( pendingReader.header().getItemId() >= id )
				return pending;
			pendingReader.consumeFully();
		}

		// The reader is opened for the id together with the total plus skipped size counted so
		// far. It is closed when this method returns, including when an entry is returned.
		try ( final PayloadReader payloadReader = payloadReaderProvider.from(id,
		                                                                     statistics.getExecution().getTotalSize() +
		                                                                     statistics.getExecution().getSkippedTotalSize() ) )
		{
			//skip entries of earlier items until the entry of this item is reached
			while ( true )
			{
				final PayloadEntryReaderResult entry = payloadReader.readEntry();

				switch ( entry.getType() )
				{
					case END_OF_ENTRIES:
						return entry;
					case HEARTBEAT:
						continue;
					case PADDING:
						continue;
					case ENTRY:
						final PayloadEntryReader payloadEntryReader = ( (EntryResult)entry ).getReader();
						final PayloadEntryHeader header = payloadEntryReader.header();
						// Entries of earlier items are read through and discarded. Asking for 5 in
						// a stream holding 3, 4 and 5 consumes 3 and 4 and returns 5.
						if ( header.getItemId() < id )
							payloadEntryReader.consumeFully();
						else
							return entry;
						break;
					case THUMBPRINT:
						continue;
					default:
						throw new IllegalStateException( "unknown payload entry type: " + entry.getType() );
				}
			}
		}
	}

	@Override
	public void visit( final IndexLinkCommonEntry indexLinkEntry )
	{
		try
		{
			if ( LOGGER.isDebugEnabled() )
				LOGGER.debug( strRes.getString( "restoring" ), indexLinkEntry.getPath().getFullPath( joiner ) );

			switch ( indexLinkEntry.getType() )
			{
				case ITEM:
					visitItemLink( indexLinkEntry );
					break;
				case NODE:
					visitNodeLink( indexLinkEntry );
					break;
				default:
					throw new IllegalStateException( "unknown link type: " + indexLinkEntry.getType() );
			}
		}
		catch ( InterruptedIOException ex )
		{
			throw new PayloadInterruptedException( ex );
		}
	}

	/**
	 * A link with SCAN_ERROR was never backed up, so it is only counted as an error and skipped;
	 * its parent nodes are not created.
	 */
	private void visitItemLink( final IndexLinkCommonEntry indexLinkEntry )
		throws InterruptedIOException
	{
		if ( indexLinkEntry.getState() == IndexEntryState.SCAN_ERROR )
		{
			statistics.getExecution().addItemLinkError( indexLinkEntry.getPath() );
			statistics.getExecution().addSkippedItemLink();
			LOGGER.error( strRes.getString( "this.link.has.not.been.backed.up.and.cannot.be.restored" ),
			              mountOutput.getOutputPath( indexLinkEntry.getPath() ) );
			return;
		}

		restoreParents( indexLinkEntry );

		final LinkOutput link = mountOutput.createItemLink( indexLinkEntry.getPath(),
		                                                    indexLinkEntry.getLastModified(),
		                                                    indexLinkEntry.getExtra(),
		                                                    restoreExtra );

		try
		{
			link.create( overwrite );
			statistics.getExecution().addItemLink( indexLinkEntry.getPath() );
			LOGGER.info( strRes.getString( "restored" ), link.getOutputPath() );
		}
		catch ( FileAlreadyExistsException ex )
		{
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedItemLink();
			LOGGER.warn( strRes.getString( "this.link.already.exists.skipping" ), link.getOutputPath() );
		}
		catch ( InterruptedIOException ex )
		{
			throw ex;
		}
		catch ( IOException ex )
		{
			statistics.getExecution().addItemLinkError( indexLinkEntry.getPath() );
			statistics.getExecution().addSkippedItemLink();
			LOGGER.error( strRes.getString( "could.not.restore.link.for" ),
			              link.getOutputPath(), ex.getMessage(), ex );
		}
	}

	/**
	 * Mirrors visitItemLink for links to nodes, with its own counters and message keys.
	 */
	private void visitNodeLink( final IndexLinkCommonEntry indexLinkEntry )
		throws InterruptedIOException
	{
		if ( indexLinkEntry.getState() == IndexEntryState.SCAN_ERROR )
		{
			statistics.getExecution().addNodeLinkError( indexLinkEntry.getPath() );
			statistics.getExecution().addSkippedNodeLink();
			LOGGER.error( strRes.getString( "this.node.link.has.not.been.backed.up.and.cannot.be.restored" ),
			              mountOutput.getOutputPath( indexLinkEntry.getPath() ) );
			return;
		}

		restoreParents( indexLinkEntry );

		final LinkOutput link = mountOutput.createNodeLink( indexLinkEntry.getPath(),
		                                                    indexLinkEntry.getLastModified(),
		                                                    indexLinkEntry.getExtra(),
		                                                    restoreExtra );

		try
		{
			link.create( overwrite );
			statistics.getExecution().addNodeLink( indexLinkEntry.getPath() );
			LOGGER.info( strRes.getString( "restored" ), link.getOutputPath() );
		}
		catch ( FileAlreadyExistsException ex )
		{
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedNodeLink();
			LOGGER.warn( strRes.getString( "this.node.link.already.exists.skipping" ), link.getOutputPath() );
		}
		catch ( InterruptedIOException ex )
		{
			throw ex;
		}
		catch ( IOException ex )
		{
			statistics.getExecution().addNodeLinkError( indexLinkEntry.getPath() );
			statistics.getExecution().addSkippedNodeLink();
			LOGGER.error( strRes.getString( "could.not.restore.node.link.for" ),
			              link.getOutputPath(), ex.getMessage(), ex );
		}
	}

	/**
	 * Only records the node; it is created later by restoreParents or by the listing start marker.
	 */
	@Override
	public void visit( final IndexNodeCommonEntry indexNodeEntry )
	{
		nodes.put( indexNodeEntry.getPath(), indexNodeEntry );
	}

	/**
	 * Creates the waiting parent node of an entry, and through restoreNode all waiting ancestors
	 * above it, from the top down. For an item at a/b/c with a and a/b waiting, a/b is removed
	 * first, restoreNode then creates a, then a/b. Removal from both maps means each node is
	 * created at most once.
	 */
	private void restoreParents( final IndexEntry child )
		throws InterruptedIOException
	{
		final java.util.Optional<TreePath> parent = child.getPath().getParent();

		if ( parent.isPresent() )
		{
			final IndexNodeCommonEntry parentNode = nodes.remove( parent.get() );
			final IndexNodeListingStartMarkerEntry parentNodeListingStartMarker = nodeListingStartMarkers.remove( parent.get() );

			if ( parentNode != null )
				restoreNode( parentNode, parentNodeListingStartMarker );
		}
	}

	/**
	 * restoreNode reads the node's extra data from the marker, so it relies on a marker for that
	 * path being supplied.
	 */
	private void restoreNode( final IndexNodeCommonEntry indexNodeEntry,
	                          final IndexNodeListingStartMarkerEntry nodeListingStartMarkerEntry )
		throws InterruptedIOException
	{
		if ( cancellationToken.isCancelled() )
			throw new RestoreCancelledException( strRes, cancellationToken );

		restoreParents( indexNodeEntry );

		if ( LOGGER.isDebugEnabled() )
			LOGGER.debug( strRes.getString( "restoring" ), indexNodeEntry.getPath().getFullPath( joiner ) );

		// A node with scan errors is still created from its recorded data; only a warning is
		// added.
		if ( indexNodeEntry.getState() == IndexEntryState.SCAN_ERROR )
		{
			statistics.getExecution().addWarning();
			LOGGER.warn( strRes.getString( "0.has.been.restored.from.an.older.backup" ),
			             mountOutput.getOutputPath( indexNodeEntry.getPath() ) );
		}

		final NodeOutput node = mountOutput.createNode( indexNodeEntry.getPath(),
		                                                indexNodeEntry.getPath(),
		                                                indexNodeEntry.getLastModified(),
		                                                nodeListingStartMarkerEntry.getExtra(),
		                                                restoreExtra );

		try
		{
			node.create( overwrite );
			statistics.getExecution().addNode( indexNodeEntry.getPath() );
			// Extra data is written only after the node was created.
			restoreExtra( node );
		}
		catch ( FileAlreadyExistsException ex )
		{
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedNode();
			LOGGER.warn( strRes.getString( "this.directory.already.exists.skipping" ), node.getOutputPath() );
		}
		catch ( InterruptedIOException ex )
		{
			throw ex;
		}
		catch ( IOException ex )
		{
			statistics.getExecution().addNodeError( indexNodeEntry.getPath() );
			statistics.getExecution().addSkippedNode();
			LOGGER.error( strRes.getString( "could.not.restore.directory.for" ),
			              node.getOutputPath(), ex.getMessage(), ex );
		}
	}

	/**
	 * With restoreEmpty the node is created at once, which also removes it from the map so no
	 * child creates it again. Otherwise the marker is kept so a child can create the node later
	 * with this marker's extra data.
	 */
	@Override
	public void visit( IndexNodeListingStartMarkerEntry entry )
	{
		try
		{
			if ( restoreEmpty )
			{
				final IndexNodeCommonEntry node = nodes.remove( entry.getPath() );
				if ( node != null )
					restoreNode( node, entry );
			}
			else
			{
				nodeListingStartMarkers.put( entry.getPath(), entry );
			}
		}
		catch ( InterruptedIOException ex )
		{
			throw new PayloadInterruptedException( ex );
		}
	}

	@Override
	public void visit( IndexNodeListingEndMarkerEntry entry )
	{
	}

	@Override
	public void visit( IndexNodeEndMarkerEntry entry )
	{
		// A node still waiting here never had a restored child, so it is dropped uncreated. This
		// is how empty nodes are left out when restoreEmpty is false.
		nodes.remove( entry.getPath() );
		nodeListingStartMarkers.remove( entry.getPath() );
	}

	/**
	 * READ_ERROR: the stream failed and the entry may be retried. SKIP_ERROR: give up on this item
	 * only. COMPLETED: written and committed.
	 */
	private enum RestoreEntryStatus
	{
		READ_ERROR, SKIP_ERROR, COMPLETED
	}
}
