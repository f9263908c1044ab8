/*
 * Translates exception classes into resource keys by looking up the class's fully qualified name
 * in a merged map built from any number of maps. Classes without an entry give an empty result,
 * and translateUnhandled always returns one fixed key.
 */
package com.jalvelio.cloud;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class MappedExceptionClassToAnalysisIssueTranslator
        implements ExceptionClassToAnalysisIssueTranslator
{

    private final Map<String, String> exceptionClassToResourceMap;

    @SafeVarargs
    public MappedExceptionClassToAnalysisIssueTranslator( final Map<String, String>... exceptionClassToResourceMap )
    {
        // All entries are merged into one map; the same class name appearing in two maps makes
        // Collectors.toMap throw IllegalStateException.
        this.exceptionClassToResourceMap = Arrays.stream( exceptionClassToResourceMap )
                .map( Map::entrySet )
                .flatMap( Collection::stream )
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue
                        )
                );
    }

    @Override
    public Optional<String> translate( final Class<? extends Throwable> exceptionClass )
    {
        // Only the exact class name is looked up, so a subclass does not inherit its parent's
        // entry.
        final String key = exceptionClass.getName();
        return Optional.ofNullable( exceptionClassToResourceMap.get( key ) );
    }

    @Override
    public String translateUnhandled( )
    {
        return "exception.issue.uncategorized";
    }
}
