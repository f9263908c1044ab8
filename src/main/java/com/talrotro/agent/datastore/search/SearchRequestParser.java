/*
 * Builds a BooleanQuery with one clause per request filter, FILTER or MUST_NOT when negated, after
 * a match-all clause. A filter with from or to becomes a point range; otherwise its prefix and
 * values are alternatives, each value queried by the field's type from the index format: points
 * for numbers and dates, analyzed terms for text, one exact term for anything else.
 */
package com.talrotro.agent.datastore.search;

import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.index.models.IndexEntryType;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.index.models.IndexFormat;
import com.talrotro.agent.datastore.search.models.SearchRequests;

import java.math.BigDecimal;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Turns the filters of a search request into one Lucene query, typed by the index format.
 */
public class SearchRequestParser {
    private final Analyzer textAnalyzer = new StandardAnalyzer();

    public Query createSearchQuery(SearchRequests searchRequests, IndexFormat indexFormat) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        // A query of only MUST_NOT clauses matches nothing in Lucene; this positive clause lets a
        // request with no filters, or only negated ones, match documents.
        builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
        for (SearchRequests.Filter filter : searchRequests.getFilters()) {
            IndexFieldInfo info = indexFormat.getFields().get(filter.getField());
            if (info == null) {
                throw new InvalidSearchRequestException("Unknown field " + filter.getField());
            }
            builder.add(createFilterQuery(filter, info.getType()),
                        filter.isNegate() ? BooleanClause.Occur.MUST_NOT : BooleanClause.Occur.FILTER);
        }
        return builder.build();
    }

    private Query createFilterQuery(SearchRequests.Filter filter, IndexEntryType type) {
        String field = filter.getField();
        // A range wins: values and prefix set on the same filter are then ignored.
        if (filter.getFrom() != null || filter.getTo() != null) {
            return rangeQuery(field, type, filter.getFrom(), filter.getTo());
        }
        // Alternatives are SHOULD clauses, so one match is enough; a filter with no prefix, values
        // or range yields an empty query that matches nothing, excluding every document, or none
        // when negated.
        BooleanQuery.Builder any = new BooleanQuery.Builder();
        if (filter.getPrefix() != null) {
            any.add(new PrefixQuery(new Term(field, filter.getPrefix())), BooleanClause.Occur.SHOULD);
        }
        for (String value : filter.getValues()) {
            any.add(valueQuery(field, type, value), BooleanClause.Occur.SHOULD);
        }
        return any.build();
    }

    private Query valueQuery(String field, IndexEntryType type, String value) {
        switch (type) {
            case LONG:
            case DATE:
                // Dates are compared as longs, so they must be given as numbers; longValue drops
                // any fraction, so 12.7 matches 12.
                return LongPoint.newExactQuery(field, parse(field, value).longValue());
            case DOUBLE:
                return DoublePoint.newExactQuery(field, parse(field, value).doubleValue());
            case TEXT:
                return textQuery(field, value);
            default:
                // Other types match the value as one unanalyzed term.
                return new TermQuery(new Term(field, value));
        }
    }

    private Query rangeQuery(String field, IndexEntryType type, String from, String to) {
        switch (type) {
            case LONG:
            case DATE:
                // Ends are inclusive and a missing end is open: from 10 with no to gives [10,
                // Long.MAX_VALUE].
                return LongPoint.newRangeQuery(field,
                                               from == null ? Long.MIN_VALUE : parse(field, from).longValue(),
                                               to == null ? Long.MAX_VALUE : parse(field, to).longValue());
            case DOUBLE:
                return DoublePoint.newRangeQuery(field,
                                                 from == null ? Double.NEGATIVE_INFINITY : parse(field, from).doubleValue(),
                                                 to == null ? Double.POSITIVE_INFINITY : parse(field, to).doubleValue());
            default:
                // Only LONG, DATE and DOUBLE take ranges.
                throw new InvalidSearchRequestException("Range not supported on field " + field);
        }
    }

    /**
     * All terms of the analyzed value must occur in the field.
     */
    private Query textQuery(String field, String value) {
        BooleanQuery.Builder all = new BooleanQuery.Builder();
        try (TokenStream tokens = textAnalyzer.tokenStream(field, value)) {
            CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
            // TokenStream requires reset before the first incrementToken and end before close; the
            // try-with-resources closes it.
            tokens.reset();
            while (tokens.incrementToken()) {
                // For example Quarterly Report yields quarterly and report, both required; a value
                // with no tokens leaves an empty query that matches nothing.
                all.add(new TermQuery(new Term(field, term.toString())), BooleanClause.Occur.MUST);
            }
            tokens.end();
        } catch (java.io.IOException ex) {
            throw new InvalidSearchRequestException("Could not analyze '" + value + "'");
        }
        return all.build();
    }

    private static BigDecimal parse(String field, String value) {
        try {
            // BigDecimal accepts forms like 1e3 or -0.5 but rejects surrounding spaces.
            return new BigDecimal(value);
        } catch (NumberFormatException ex) {
            throw new InvalidSearchRequestException("Not a number for field " + field + ": " + value);
        }
    }
}
