/*
 * Maps each JSON operation, in request order, to a SearchOperation by its type: content is
 * deserialized by Gson into a ContentRequest whose field and sort names are validated, count takes
 * nothing, and group needs a field name. The first unknown type or field throws
 * InvalidSearchRequestException, so no list is returned for a request with any bad operation.
 */
package com.talrotro.agent.datastore.search;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.search.models.ContentRequest;
import com.talrotro.agent.datastore.search.operations.ContentOperation;
import com.talrotro.agent.datastore.search.operations.CountOperation;
import com.talrotro.agent.datastore.search.operations.GroupOperation;
import com.talrotro.agent.datastore.search.operations.SearchOperation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the operations of a search request from their JSON objects, checking the fields they
 * name against the index format.
 */
public class SearchOperationGenerator {
    private final Gson objectMapper;
    private final Map<String, IndexFieldInfo> indexFields;

    public SearchOperationGenerator(Gson objectMapper, Map<String, IndexFieldInfo> indexFields) {
        this.objectMapper = objectMapper;
        this.indexFields = indexFields;
    }

    public List<SearchOperation> createOperations(List<JsonObject> operations) {
        return operations.stream().map(this::create).collect(Collectors.toList());
    }

    private SearchOperation create(JsonObject operation) {
        JsonElement type = operation.get("type");
        // A missing type, or one given as an object, array or JSON null, is rejected; a number
        // passes and is read as its text.
        if (type == null || !type.isJsonPrimitive()) {
            throw new InvalidSearchRequestException("Operation type missing");
        }
        switch (type.getAsString()) {
            case "content":
                ContentRequest request = objectMapper.fromJson(operation, ContentRequest.class);
                // With no fields named the list is empty and nothing is checked; ContentOperation
                // then gets the empty list.
                request.getFields().forEach(this::checkField);
                // A sort without a field reaches checkField as null and fails as Unknown field
                // null.
                request.getSort().forEach(sort -> checkField(sort.getField()));
                return new ContentOperation(request.getFields(), request.getSort(), request.getLimit(), indexFields);
            case "count":
                return new CountOperation();
            case "group":
                JsonElement field = operation.get("field");
                if (field == null || !field.isJsonPrimitive()) {
                    throw new InvalidSearchRequestException("Group operation needs a field");
                }
                return new GroupOperation(checkField(field.getAsString()));
            default:
                throw new InvalidSearchRequestException("Unknown operation " + type.getAsString());
        }
    }

    /**
     * Returns the name so a check can sit inside a constructor call, as for group.
     */
    private String checkField(String field) {
        if (field == null || !indexFields.containsKey(field)) {
            throw new InvalidSearchRequestException("Unknown field " + field);
        }
        return field;
    }
}
