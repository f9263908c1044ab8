/*
 * Maps a field's declared type to a function from field name and value to Lucene fields.
 * IndexSessionService applies that function to each non-null value of a declared field. Every type
 * except TEXT adds doc values beside its indexed and stored fields, which makes those types
 * sortable. A type with no case of its own falls into the keyword branch.
 */
package com.talrotro.agent.datastore.index;

import com.talrotro.agent.datastore.index.models.IndexField;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

/**
 * Builds, per field type, the function that turns one entry value into the Lucene fields that
 * index, store and (where sortable) sort it.
 */
public final class IndexEntryFunctionFactory {

    private IndexEntryFunctionFactory() {
    }

    public static BiFunction<String, Object, Stream<IndexableField>> generate(IndexField field) {
        switch (field.getType()) {
            case TEXT:
                // Only stored and analyzed, by whatever analyzer the writer's AnalyzerController
                // gives this field name; no doc values, so TEXT cannot be sorted.
                return (name, value) -> Stream.of(new TextField(name, value.toString(), Field.Store.YES));
            case ARRAY_KEYWORD:
                // Each element gives one StringField and one sorted-set doc value, and null
                // elements are dropped, so ["a", null, "b"] yields four fields; a value that is
                // not a collection counts as a single element.
                return (name, value) -> values(value).flatMap(v -> Stream.of(
                        new StringField(name, v, Field.Store.YES),
                        new SortedSetDocValuesField(name, new BytesRef(v))));
            case LONG:
            case DATE:
                return (name, value) -> {
                    // longValue truncates any fraction, so 12.7, whether passed as a Double or as
                    // the text "12.7", is indexed as 12.
                    long number = toNumber(value).longValue();
                    // The point supports range queries, the stored field returns the value in
                    // results, and the numeric doc value supports sorting.
                    return Stream.of(new LongPoint(name, number), new StoredField(name, number),
                                     new NumericDocValuesField(name, number));
                };
            case DOUBLE:
                return (name, value) -> {
                    double number = toNumber(value).doubleValue();
                    return Stream.of(new DoublePoint(name, number), new StoredField(name, number),
                                     new DoubleDocValuesField(name, number));
                };
            case KEYWORD:
            case BOOLEAN:
            default:
                // BOOLEAN values are indexed through toString, for example "true". The sorted doc
                // value takes one value per field per document in Lucene, which is why
                // multi-valued keywords use the sorted-set form above.
                return (name, value) -> Stream.of(new StringField(name, value.toString(), Field.Store.YES),
                                                  new SortedDocValuesField(name, new BytesRef(value.toString())));
        }
    }

    private static Stream<String> values(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().filter(v -> v != null).map(Object::toString);
        }
        return Stream.of(value.toString());
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        // Text is parsed by BigDecimal, so "42" and "1.5e3" are accepted and any other text throws
        // NumberFormatException, failing the whole batch.
        return new BigDecimal(value.toString());
    }
}
