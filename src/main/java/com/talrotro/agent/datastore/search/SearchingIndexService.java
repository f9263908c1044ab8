/*
 * Runs a search request against one on-disk Lucene index and returns the results of every
 * requested operation, keyed by each operation's result name. The index's stored format is loaded
 * first and used to build both the operations and the query. When the request has a positive size,
 * only the top hits, optionally sorted, are fed document by document to the operations. Otherwise
 * a collector passes every matching document to them. Operations are built before the index is
 * opened, so a malformed request fails without touching the index.
 */
package com.talrotro.agent.datastore.search;

import com.google.gson.Gson;
import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.index.models.IndexFormat;
import com.talrotro.agent.datastore.search.models.ResultModel;
import com.talrotro.agent.datastore.search.models.SearchRequests;
import com.talrotro.agent.datastore.search.operations.SearchOperation;
import com.talrotro.agent.datastore.services.MetaInfoService;
import com.talrotro.agent.datastore.web.ServerException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchingIndexService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchingIndexService.class);
    private final SearchRequestParser searchRequestParser;
    private final MetaInfoService metaInfoService;
    private final Gson objectMapper;

    public SearchingIndexService(SearchRequestParser searchRequestParser,
                                 MetaInfoService metaInfoService,
                                 Gson objectMapper) {
        this.searchRequestParser = searchRequestParser;
        this.metaInfoService = metaInfoService;
        this.objectMapper = objectMapper;
    }


    /**
     * Returns an empty result without reading any index files when no operations are requested.
     */
    public ResultModel search(Path indexPath,
                              SearchRequests searchRequests) throws IOException {

        if (searchRequests.getOperations().isEmpty()) {
            return new ResultModel(Collections.emptyMap());
        }

        // A missing format file means the index cannot be interpreted, so this fails with an
        // unchecked exception rather than returning an empty result.
        IndexFormat indexFormat = metaInfoService.getIndexFormat(indexPath)
                .orElseThrow(() -> new RuntimeException("Index format unknown"));

        SearchOperationGenerator searchOperationGenerator = new SearchOperationGenerator(objectMapper,
                                                                                         indexFormat.getFields());

        List<SearchOperation> operations = getOperations(searchRequests, searchOperationGenerator);

        // The reader is closed by try-with-resources after the operations have consumed all
        // documents, so results must be gathered inside this block.
        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(indexPath));) {
            IndexSearcher searcher = new IndexSearcher(reader);
            Query query = searchRequestParser.createSearchQuery(searchRequests, indexFormat);

            // A size of zero or less means no hit limit. Every match goes through the custom
            // collector, and any sort rules in the request are not applied on that path.
            int size = searchRequests.getSize();
            if (size <= 0) {
                customCollectorSearch(operations, searcher, query);
            } else {
                topHitSearch(searchRequests,
                             indexFormat,
                             operations,
                             reader,
                             searcher,
                             query,
                             size);
            }

            // Collectors.toMap throws IllegalStateException if two operations report the same
            // result key, so each operation's key must be unique within one request.
            Map<String, Object> results = operations
                    .stream()
                    .map(SearchOperation::getResult)
                    .collect(Collectors.toMap(Map.Entry::getKey,
                                              Map.Entry::getValue));

            return new ResultModel(results);
        }
    }

    /**
     * The collector hands each matching document to the operations as Lucene visits them, so there
     * is no ranking and no size cap.
     */
    private void customCollectorSearch(List<SearchOperation> operations,
                                       IndexSearcher searcher,
                                       Query query) throws IOException {
        OperationProcessorCollector operationProcessorCollector = new OperationProcessorCollector(operations);
        searcher.search(query, operationProcessorCollector);
    }

    /**
     * Loads the stored document of each hit in rank order and gives it to every operation in list
     * order. For example, with size 10 and 3 operations, at most 30 nextDocument calls are made.
     */
    private void topHitSearch(SearchRequests searchRequests,
                              IndexFormat indexFormat,
                              List<SearchOperation> operations,
                              IndexReader reader,
                              IndexSearcher searcher,
                              Query query,
                              int size) throws IOException {
        List<SearchRequests.Sort> sortRules = searchRequests.getSort();

        TopDocs topHits = getTopHitsResults(indexFormat, searcher, query, size, sortRules);

        for (ScoreDoc hit : topHits.scoreDocs) {
            Document doc = reader.document(hit.doc);
            try {
                operations.forEach(op -> op.nextDocument(doc));
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * With no sort rules the hits are ranked by relevance score. Otherwise each rule becomes a
     * SortField and the rules apply in request order, the first as the primary key and later ones
     * as tie-breakers.
     */
    private TopDocs getTopHitsResults(IndexFormat indexFormat,
                                      IndexSearcher searcher,
                                      Query query,
                                      int size,
                                      List<SearchRequests.Sort> sortRules) throws IOException {
        TopDocs search;
        if (sortRules.isEmpty()) {
            search = searcher.search(query, size);
        } else {
            SearchSortFactory searchSortFactory = new SearchSortFactory(indexFormat);
            SortField[] sortFields = sortRules.stream()
                                              .map(searchSortFactory::create)
                                              .toArray(SortField[]::new);
            search = searcher.search(query, size, new Sort(sortFields));
        }
        return search;
    }

    /**
     * Request and server errors pass through unchanged so their messages reach the caller. Any
     * other failure is logged with its cause and replaced by a generic ServerException that
     * carries no cause.
     */
    private List<SearchOperation> getOperations(SearchRequests searchRequests,
                                                SearchOperationGenerator searchOperationGenerator) {
        try {
            return searchOperationGenerator.createOperations(searchRequests.getOperations());
        } catch (InvalidSearchRequestException | ServerException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new ServerException("Could not prepare operations");
        }
    }
}
