/*
 * Holds a resume point for a backup payload: an item id, a position within that item and a
 * position within the whole payload, mapped to capitalised JSON keys by Jackson.
 * BackupSession.getStatus fills it from the status endpoint, and createPayloadOutputRequest turns
 * its three fields into query parameters.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Serializable with a fixed version id, so its serialized form stays compatible while the fields
 * are unchanged.
 */
class BackupPayloadStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("ItemId")
	private int itemId;

	@JsonProperty("ItemPosition")
	private long itemPosition;

	@JsonProperty("PayloadPosition")
	private long payloadPosition;

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public long getItemPosition() {
		return itemPosition;
	}

	public void setItemPosition(long itemPosition) {
		this.itemPosition = itemPosition;
	}

	public long getPayloadPosition() {
		return payloadPosition;
	}

	public void setPayloadPosition(long payloadPosition) {
		this.payloadPosition = payloadPosition;
	}

	@Override
	public String toString() {
		return "BackupPayloadStatus{" + "itemId=" + itemId + ", itemPosition=" + itemPosition + ", payloadPosition=" + payloadPosition + '}';
	}
}
