/*
 * Holds one backup payload position, made of an item id, the position within that item and the
 * position within the payload, bound to JSON through Jackson's capitalised property names, with a
 * toString for logging.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackupPayloadStatus {

    /**
     * The JSON names are capitalised, so the annotations rather than the field names decide the
     * wire format.
     */
    @JsonProperty( "ItemId" )
    private int itemId;

    @JsonProperty( "ItemPosition" )
    private long itemPosition;

    @JsonProperty( "PayloadPosition" )
    private long payloadPosition;

    /**
     * Jackson needs the no-argument constructor to create an instance before it fills the
     * annotated fields.
     */
    public BackupPayloadStatus() {
    }

    public BackupPayloadStatus( final int itemId,
                                final long itemPosition,
                                final long payloadPosition ) {
        this.itemId = itemId;
        this.itemPosition = itemPosition;
        this.payloadPosition = payloadPosition;
    }

    public int getItemId()
    {
        return itemId;
    }

    public void setItemId( int itemId )
    {
        this.itemId = itemId;
    }

    public long getItemPosition()
    {
        return itemPosition;
    }

    public void setItemPosition( long itemPosition )
    {
        this.itemPosition = itemPosition;
    }

    public long getPayloadPosition()
    {
        return payloadPosition;
    }

    public void setPayloadPosition( long payloadPosition )
    {
        this.payloadPosition = payloadPosition;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append( "BackupPayloadStatus{" );
        sb.append( "itemId=" ).append( itemId );
        sb.append( ", itemPosition=" ).append( itemPosition );
        sb.append( ", payloadPosition=" ).append( payloadPosition );
        sb.append( '}' );
        return sb.toString();
    }
}
