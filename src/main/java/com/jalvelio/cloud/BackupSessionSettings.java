/*
 * Holds backup session settings read from JSON, which at present is only an optional speed limit,
 * and gives them value equality.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackupSessionSettings {
    /**
     * Boxed Long, so a missing "SpeedLimit" stays null rather than becoming 0.
     */
    @JsonProperty( value = "SpeedLimit" )
    private Long speedLimit;

    public Long getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit( Long speedLimit ) {
        this.speedLimit = speedLimit;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        BackupSessionSettings that = (BackupSessionSettings) o;

        // Two instances are equal when both limits are null or the limits are equal.
        return speedLimit != null ? speedLimit.equals( that.speedLimit ) : that.speedLimit == null;
    }

    @Override
    public int hashCode() {
        // A null limit hashes to 0, which is consistent with equals treating two nulls as equal.
        return speedLimit != null ? speedLimit.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append( "BackupSessionSettings{" );
        sb.append( "speedLimit=" ).append( speedLimit );
        sb.append( '}' );
        return sb.toString();
    }
}
