/*
 * Immutable pair of a complete user-agent string and optional CPU details, created by
 * ClientUserAgentBuilder.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

import java.util.Optional;

public class ClientUserAgent {

    private final String agent;
    private final Optional<String> cpuInfo;

    ClientUserAgent( final String agent,
                     final Optional<String> cpuInfo )
    {
        // Neither value may be null; missing CPU details must be passed as Optional.empty().
        Preconditions.checkNotNull( agent, "agent" );
        Preconditions.checkNotNull( cpuInfo, "cpuInfo" );

        this.agent = agent;
        this.cpuInfo = cpuInfo;
    }

    public String getAgent( )
    {
        return agent;
    }

    Optional<String> getCpuInfo( )
    {
        return cpuInfo;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append( "ClientUserAgent{" );
        sb.append( "agent='" ).append( agent ).append( '\'' );
        sb.append( "cpuInfo='" ).append( cpuInfo ).append( '\'' );
        sb.append( '}' );
        return sb.toString();
    }
}
