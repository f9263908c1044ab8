/*
 * Holds a host name, an environment map of string pairs and an optional boot time. The boot time
 * is an OptionalLong at the API but a nullable Long inside.
 */
package com.jalvelio.dto.app;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;

/**
 * NON_EMPTY leaves null values and empty strings or maps out of the serialized JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SystemInfo {
	
	private final Map<String, String> environment;
	
	private final String hostName;
	
	private final Long bootTime;
	
	public SystemInfo(@JsonProperty(value = "hostName", required = true) String hostName
			, @JsonProperty(value = "environment", required = true) Map<String, String> environment
			, @JsonProperty("bootTime") OptionalLong optionalBootTime) {
		
		this.hostName = hostName;
		this.environment = environment;
		// The OptionalLong argument itself must not be null. An absent value is stored as null,
		// and getBootTime turns that null back into OptionalLong.empty().
		this.bootTime = optionalBootTime.isPresent()? optionalBootTime.getAsLong() : null;
	}

	public String getHostName() {
		return hostName;
	}

	public Map<String, String> getEnvironment() {
		return environment;
	}

	public OptionalLong getBootTime() {
		return bootTime != null ? OptionalLong.of(bootTime) : OptionalLong.empty();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SystemInfo)) return false;
		SystemInfo that = (SystemInfo) o;
		return Objects.equals(environment, that.environment) &&
				Objects.equals(hostName, that.hostName) &&
				Objects.equals(bootTime, that.bootTime);
	}

	@Override
	public int hashCode() {
		return Objects.hash(environment, hostName, bootTime);
	}

	@Override
	public String toString() {
		return "SystemInfo{" +
				"environment=" + environment +
				", hostName='" + hostName + '\'' +
				", bootTime=" + bootTime +
				'}';
	}
}
