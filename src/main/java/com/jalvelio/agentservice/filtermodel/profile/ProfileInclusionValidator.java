/*
 * Rejects inclusion paths with '*' or '?' before the last '\' or '/': "C:\*\a.txt" gives true,
 * while "C:\Data\*.txt" and "*.txt" give false.
 */
package com.jalvelio.agentservice.filtermodel.profile;

class ProfileInclusionValidator
{
    static boolean wildCardsPrecedesLastFileSeparatorIn( final String path )
    {
        final int lastSeparator = Math.max( path.lastIndexOf( '\\' ), path.lastIndexOf( '/' ) );
        return lastSeparator != -1 && stringHasWildCards( path.substring( 0, lastSeparator+1 ) );
    }

    private static boolean stringHasWildCards( final String path )
    {
        return path.contains( "*" ) || path.contains( "?" );
    }
}
