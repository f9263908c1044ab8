/*
 * Turns each payload result of a deduplicating backup into statistics and an info log line. Added
 * and re-added results count thumbprint size, sent patch size, metadata errors and total size;
 * metadata-only patches count just errors and total size; patched results go through a shared
 * helper. Every error result goes to a processor built from the same statistics, strings and
 * logger, so errors land in the same totals and log.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.common.TreePath;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class DeduplicatePayloadResultLoggerVisitor implements PayloadResult.Visitor {
	/**
	 * Being static, every instance logs under this class's name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger( DeduplicatePayloadResultLoggerVisitor.class );
	private final StringResource                       strRes;
	private final ProcessedStatisticsAccumulator       statistics;
	private final PayloadErrorResultProcessor          errorResultProcessor;


	public
	DeduplicatePayloadResultLoggerVisitor( StringResource strRes
			, ProcessedStatisticsAccumulator statistics
			, PayloadErrorResultProcessorFactory factory ) {
		this.strRes = strRes;
		this.statistics = statistics;
		this.errorResultProcessor = factory.create(
				statistics, strRes, LOGGER );
	}

	@Override
	public
	void visit( PayloadResult.Added result ) {
		statistics.addAddedSize(result.getThumbprint().getSize());
		statistics.addAddedSentSize(result.getPatchSize());
		statistics.addMetaErrors(result.getMetaErrorCount());
		statistics.addItemProcessSize(result.getTotalSize());

		// Items with an EMBEDDED hash log their size alone; any other hash type, such as MD5,
		// appends the formatted deduplicated label after the size.
		if( result.getThumbprint().getHash().getType() == HashType.EMBEDDED){
			LOGGER.info("{} {} ({})", strRes.getString("added")
					, result.getPath().getFullPath(Joiner.on(File.separatorChar))
					, BytesToSize.format(result.getTotalSize())
			);
		}
		else{
			LOGGER.info("{} {} ({} {})", strRes.getString("added")
					, result.getPath().getFullPath(Joiner.on(File.separatorChar))
					, BytesToSize.format(result.getTotalSize())
					, strRes.format("deduplicated"));
		}
	}

	@Override
	public
	void visit( PayloadResult.ReAdded result ) {
		statistics.addAddedSize(result.getThumbprint().getSize());
		statistics.addAddedSentSize(result.getPatchSize());
		statistics.addMetaErrors(result.getMetaErrorCount());
		statistics.addItemProcessSize(result.getTotalSize());

		// This differs from the added case only in the log key; re-added content is still counted
		// as added size.
		if( result.getThumbprint().getHash().getType() == HashType.EMBEDDED){
			LOGGER.info("{} {} ({})", strRes.getString("re-added")
					, result.getPath().getFullPath(Joiner.on(File.separatorChar))
					, BytesToSize.format(result.getTotalSize())
			);
		}
		else{
			LOGGER.info("{} {} ({} {})", strRes.getString("re-added")
					, result.getPath().getFullPath(Joiner.on(File.separatorChar))
					, BytesToSize.format(result.getTotalSize())
					, strRes.format("deduplicated"));
		}
	}

	@Override
	public
	void visit( PayloadResult.MetadataPatched result ) {
		// A metadata-only patch records no added or changed size.
		statistics.addMetaErrors(result.getMetaErrorCount());
		statistics.addItemProcessSize(result.getTotalSize());

		LOGGER.info("{} {}", strRes.getString("metadata.patched"),
				result.getPath().getFullPath(Joiner.on(File.separatorChar)));
	}

	@Override
	public
	void visit( PayloadResult.Patched result ) {
		logPatched( result.getPath(), result.getPreviousTotalSize()
				, result.getTotalSize(), result.getPatchSize(), result.getMetaErrorCount() );
	}

	private
	void logPatched( TreePath path, long previousTotalSize
			, long totalSize, long patchedSize, int metaErrorCount ) {

		// For example, a file growing from 100 to 150 bytes with a 60-byte patch adds 100
		// previous, 150 changed, 60 sent and 150 processed.
		statistics.addPreviousSize( previousTotalSize );
		statistics.addChangedSize(totalSize);
		statistics.addChangedSentSize(patchedSize);
		statistics.addMetaErrors(metaErrorCount);
		statistics.addItemProcessSize(totalSize);

		// The logged size is the item's new total size, totalSize.
		LOGGER.info("{} {} ({} {})", strRes.getString("patched")
				, path.getFullPath(Joiner.on(File.separatorChar))
				, BytesToSize.format(totalSize)
				, strRes.format("deduplicated")
		);
  }

	@Override
	public
	void visit( PayloadResult.AddedError result ) {
		// Each error kind is passed on unchanged; the processor decides how it is counted and
		// logged.
		errorResultProcessor.process( result );
	}

	@Override
	public
	void visit( PayloadResult.ReAddedError result ) {
		errorResultProcessor.process( result );
	}

	@Override
	public
	void visit( PayloadResult.PatchedError result ) {
		errorResultProcessor.process( result );
	}

	@Override
	public
	void visit( PayloadResult.MetadataPatchedError result ) {
		errorResultProcessor.process( result );
	}
}
