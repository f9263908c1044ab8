package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.TreePath;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PayloadResult.Visitor} to log information.
 * <p>
 * Not changing anything, but just logging the results based on the visited type.
 */
public
class HashedPayloadResultLoggerVisitor
implements PayloadResult.Visitor {
    private static final Logger LOGGER = LoggerFactory.getLogger( HashedPayloadResultLoggerVisitor.class );
    private final StringResource                 strRes;
    private final ProcessedStatisticsAccumulator statistics;
    private final PayloadErrorResultProcessor    payloadErrorResultProcessor;

    /**
     * Creates a new instance.
     * @param strRes
     *  {@link StringResource} to get the strings from.
     * @param statistics
     *  {@link ProcessedStatisticsAccumulator} to add the payload results data to.
     * @param payloadErrorResultProcessorFactory
     *  {@link PayloadErrorResultProcessorFactory} to create the instance for processing
     *  payload errors.
     */
    public
    HashedPayloadResultLoggerVisitor( StringResource strRes
            , ProcessedStatisticsAccumulator statistics
            , PayloadErrorResultProcessorFactory payloadErrorResultProcessorFactory
    ){
        this.strRes = strRes;
        this.statistics = statistics;
        // The error processor shares these statistics, strings and logger, so errors are counted
        // and logged alongside the other results.
        this. payloadErrorResultProcessor = payloadErrorResultProcessorFactory.create( statistics, strRes, LOGGER );
    }

    /**
     * React to the given added item entry.
     * @param result
     *  Carries the instance information about the added item to create the info log entry.
     */
    @Override
    public
    void visit( PayloadResult.Added result ){
        // The added size comes from the thumbprint, but the logged size is the total size.
        statistics.addAddedSize( result.getThumbprint().getSize() );
        // The sent size is the patch size.
        statistics.addAddedSentSize( result.getPatchSize() );
        statistics.addMetaErrors( result.getMetaErrorCount() );
        statistics.addItemProcessSize( result.getTotalSize() );

        // The path fills the "hashed.file.0" resource and the size follows in parentheses. Unlike
        // the deduplicating visitor, no "deduplicated" note is added.
        LOGGER.info(
                "{} ({})"
                , strRes.format( "hashed.file.0", result.getPath().getFullPath( Joiner.on( File.separatorChar ) ) )
                , BytesToSize.format( result.getTotalSize() )
        );
    }

    /**
     * React to the given re-added item entry.
     * @param result
     *  Carries the instance information about the re-added item to create the info log entry.
     */
    @Override
    public
    void visit( PayloadResult.ReAdded result ){
        // Re-added items are counted and logged exactly like added items, so the statistics do not
        // tell them apart.
        statistics.addAddedSize( result.getThumbprint().getSize() );
        statistics.addAddedSentSize( result.getPatchSize() );
        statistics.addMetaErrors( result.getMetaErrorCount() );
        statistics.addItemProcessSize( result.getTotalSize() );

        LOGGER.info(
                "{} ({})"
                , strRes.format( "hashed.file.0", result.getPath().getFullPath( Joiner.on( File.separatorChar ) ) )
                , BytesToSize.format( result.getTotalSize() )
        );
    }

    /**
     * React to the given patched metadata.
     * @param result
     *  Carries the instance information about the changed item metadata to create the info log entry.
     */
    @Override
    public
    void visit( PayloadResult.MetadataPatched result ){
        // A metadata-only patch adds no added or changed size; only errors and processed size are
        // counted.
        statistics.addMetaErrors( result.getMetaErrorCount() );
        statistics.addItemProcessSize( result.getTotalSize() );

        LOGGER.info(
                "{} {}"
                ,strRes.getString( "metadata.patched" )
                , result.getPath().getFullPath( Joiner.on( File.separatorChar ) )
        );
    }

    /**
     * React to the given patched item.
     * @param result
     *  Carries the instance information about the patched item to create the info log entry.
     */
    @Override
    public
    void visit( PayloadResult.Patched result ){
        logPatched(
                result.getPath()
                , result.getPreviousTotalSize()
                , result.getTotalSize()
                , result.getPatchSize()
                , result.getMetaErrorCount()
        );
    }

    /**
     * Logs the given data.
     * <p>
     * This method adds the given data to the statistics and create a log entry accordingly.
     * Used for changed/patched files.
     * @param path
     *  The location of the changed item.
     * @param previousTotalSize
     *  The size of the item before the change.
     * @param totalSize
     *  The size of the item after the change.
     * @param patchedSize
     *  The summarized sizes of the resulting patches for this item.
     * @param metaErrorCount
     *  Number of metadata errors that occurred.
     */
    private
    void logPatched( TreePath path, long previousTotalSize
        , long totalSize, long patchedSize, int metaErrorCount ){

        // The previous size and the new size are both recorded. The new total also counts as
        // processed size.
        statistics.addPreviousSize( previousTotalSize );
        statistics.addChangedSize( totalSize );
        statistics.addChangedSentSize( patchedSize );
        statistics.addMetaErrors( metaErrorCount );
        statistics.addItemProcessSize( totalSize );

        // The logged size is totalSize, the new size of the item.
        LOGGER.info(
                "{} ({})"
                , strRes.format( "hashed.file.0", path.getFullPath( Joiner.on( File.separatorChar ) ) )
                , BytesToSize.format( totalSize )
        );
    }

    /**
     * Process the given error to log the according error message.
     * @param result
     *  Represents the error that occurred with the added item.
     */
    @Override
    public
    void visit( PayloadResult.AddedError result ){
        // All error kinds share one processor, so error logging and counting stay the same across
        // result types.
        payloadErrorResultProcessor.process( result );
    }

    /**
     * Process the given error to log the according error message.
     * @param result
     *  Represents the error that occurred with the re-added item.
     */
    @Override
    public
    void visit( PayloadResult.ReAddedError result ){
        payloadErrorResultProcessor.process( result );
    }

    /**
     * Process the given error to log the according error message.
     * @param result
     *  Represents the error that occurred with the changed item.
     */
    @Override
    public
    void visit( PayloadResult.PatchedError result ){
        payloadErrorResultProcessor.process( result );
    }

    /**
     * Process the given error to log the according error message.
     * @param result
     *  Represents the error that occurred with the changed metadata of the item.
     */
    @Override
    public
    void visit( PayloadResult.MetadataPatchedError result ){
        payloadErrorResultProcessor.process( result );
    }
}
