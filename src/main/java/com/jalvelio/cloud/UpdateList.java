/*
 * Serializable list of available updates, mapped by Jackson from an "Updates" array whose entries
 * carry "UpdateType", "Uri" and "Size". The setters are package-private, so other code reads these
 * objects but does not change them.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateList implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("Updates")
	private List<Update> updates;

	/**
	 * Replaces a missing list with an empty ArrayList and stores it, so the result is never null.
	 * Repeated calls return the same list instance.
	 */
	public List<Update> getUpdates() {
		if (this.updates == null) {
			this.updates = new ArrayList<>();
		}
		return this.updates;
	}

	public static class Update implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty(value="UpdateType", required = true)
		private String type;

		@JsonProperty(value="Uri", required = true)
		private String uri;

		@JsonProperty(value="Size", required = true)
		private long size;

		public String getType() {
			return this.type;
		}

		void setType(final String type) {
			this.type = type;
		}

		public long getSize() {
			return this.size;
		}

		void setSize(final long size) {
			this.size = size;
		}

		public String getUri() {
			return this.uri;
		}

		void setUri(final String uri) {
			this.uri = uri;
		}
	}
}
