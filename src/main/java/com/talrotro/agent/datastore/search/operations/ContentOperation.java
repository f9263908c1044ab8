/*
 * Collects the stored field values of each document it receives, as one map per document, and
 * returns them under the key "content", sorted and optionally cut to a limit. Fields are chosen by
 * name, and the values of repeated fields are merged into lists. Each value is then reduced to its
 * first element unless the index format marks the field as an array keyword. The list is sorted
 * and trimmed during collection when it grows large, so memory stays bounded when a limit is set.
 * The full sort and final cut happen in getResult, which should be called once, after the last
 * document.
 */
package com.talrotro.agent.datastore.search.operations;

import com.talrotro.agent.datastore.index.models.IndexEntryType;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.search.models.ContentRequest;
import com.talrotro.agent.datastore.search.models.SortOrder;
import com.talrotro.agent.datastore.utils.IndexFieldReader;
import com.talrotro.agent.datastore.utils.SortUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class ContentOperation implements SearchOperation {

    /**
     * Maps a document to field name → all its string values. Repeated fields are joined through
     * merge, so a field "tag" stored twice with "a" and "b" yields ["a", "b"].
     */
    private final Function<Document, Map<String, List<String>>> operation;
    private final Map<String, IndexFieldInfo> indexFields;
    /**
     * Holds one remap function per field name, built on first use from the index format.
     */
    private final Map<String, Function<List<String>, Object>> remapCache;
    private final Consumer<Integer> contentFilter;
    private final Comparator<Map<String, Object>> sortComparator;
    private final OptionalInt limit;
    /**
     * Replaced by a trimmed copy whenever the content filter fires, so other code must not keep a
     * reference to it.
     */
    private List<Map<String, Object>> content = new ArrayList<>();

    public ContentOperation(List<String> fields,
                            List<ContentRequest.Sort> sort,
                            OptionalInt limit,
                            Map<String, IndexFieldInfo> indexFields) {

        this.indexFields = indexFields;
        this.limit = limit;
        remapCache = new HashMap<>();
        operation = doc -> doc.getFields()
                                 .stream()
                                 .filter(fieldFilter(fields))
                                 .collect(Collectors.toMap(IndexableField::name,
                                                           field -> Collections.singletonList(IndexFieldReader.getValue(field)),
                                                           this::merge));
        // Rules are chained with thenComparing, so the first rule decides and later ones only
        // break ties. With no rules every pair compares equal, and the stable List.sort keeps
        // arrival order.
        sortComparator = sort.stream()
                             .map(this::getSortComparator)
                             .reduce(Comparator::thenComparing)
                             .orElse((e1, e2) -> 0);
        contentFilter = createContentFilter();
    }

    /**
     * With a limit, trims the collected content back to the best {@code limit} entries
     * once it grows beyond ten times the limit.
     */
    private Consumer<Integer> createContentFilter() {
        int sizeMultiplier = 10;
        if (!limit.isPresent()) {
            return size -> {};
        }
        return size -> {
            // With a limit of 5, the list is trimmed back to 5 entries once it reaches 51. Copying
            // into a new ArrayList drops the backing list so the trimmed entries can be freed.
            if (size > limit.getAsInt() * sizeMultiplier) {
                content.sort(sortComparator);
                content = new ArrayList<>(content.subList(0, Math.min(limit.getAsInt(), size)));
            }
        };
    }

    /**
     * An empty field list selects every stored field of the document.
     */
    private Predicate<IndexableField> fieldFilter(List<String> fields) {
        if (fields.isEmpty()) {
            return field -> true;
        }
        return field -> fields.contains(field.name());
    }

    /**
     * Missing fields reach SortUtil.compare as null, because Map.get returns null for absent keys.
     * DESC reverses only this rule, not the rules chained after it.
     */
    private Comparator<Map<String, Object>> getSortComparator(ContentRequest.Sort sortRules) {
        String field = sortRules.getField();
        Comparator<Map<String, Object>> comparator = (e1, e2) -> SortUtil.compare(e1.get(field), e2.get(field));
        if (sortRules.getOrder() == SortOrder.DESC) {
            return comparator.reversed();
        }
        return comparator;
    }

    @Override
    public void nextDocument(Document doc) {
        // Entries with an empty value list are dropped, so the remap function's get(0) always has
        // an element to read.
        Map<String, Object> entryContent = operation.apply(doc)
                                                    .entrySet()
                                                    .stream()
                                                    .filter(e -> !e.getValue().isEmpty())
                                                    .collect(Collectors.toMap(Map.Entry::getKey,
                                                                              e -> remapValue(e.getKey(),
                                                                                              e.getValue())));

        this.content.add(entryContent);
        // Passes the new size so the filter can decide whether to sort and trim.
        contentFilter.accept(this.content.size());
    }

    @Override
    public Map.Entry<String, Object> getResult() {
        // Entries may already be partly trimmed by the content filter. The final sort here and the
        // cut to the limit give the reported order and size.
        content.sort(sortComparator);
        if (this.limit.isPresent()) {
            this.content = this.content.subList(0, Math.min(this.limit.getAsInt(), this.content.size()));
        }
        return new AbstractMap.SimpleEntry<>("content", content);
    }

    private Object remapValue(String field, List<String> value) {
        return remapCache.computeIfAbsent(field, this::getRemapFunction)
                         .apply(value);
    }

    /**
     * Fields absent from the index format, and every type other than ARRAY_KEYWORD, keep only the
     * first value. For ["a", "b"] the result is "a", while an array keyword keeps ["a", "b"].
     */
    private Function<List<String>, Object> getRemapFunction(String field) {
        if (indexFields.containsKey(field)) {
            IndexEntryType type = indexFields.get(field).getType();
            if (type == IndexEntryType.ARRAY_KEYWORD) {
                return v -> v;
            }
        }
        return v -> v.get(0);
    }

    /**
     * Copies into a new list because the values built per field are immutable singleton lists.
     */
    private List<String> merge(List<String> oldVal,
                               List<String> newVal) {
        ArrayList<String> values = new ArrayList<>(oldVal);
        values.addAll(newVal);
        return values;
    }
}
