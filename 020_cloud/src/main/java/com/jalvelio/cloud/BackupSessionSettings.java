/*
 * Carries one optional session setting, a speed limit, which BackupSession.sendSettings serializes
 * as the JSON key "SpeedLimit". Equality and hash depend only on that value, and a null limit
 * equals another null limit.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BackupSessionSettings implements Serializable {

	@JsonProperty("SpeedLimit")
	private Long speedLimit;

	public Long getSpeedLimit() {
		return speedLimit;
	}

	public void setSpeedLimit(Long speedLimit) {
		this.speedLimit = speedLimit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		BackupSessionSettings that = (BackupSessionSettings) o;

		// Null-safe comparison: two null limits are equal, and a null never equals a set value.
		return speedLimit != null ? speedLimit.equals(that.speedLimit) : that.speedLimit == null;

	}

	@Override
	public int hashCode() {
		return speedLimit != null ? speedLimit.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "BackupSessionSettings{" + "speedLimit=" + speedLimit + '}';
	}
}
