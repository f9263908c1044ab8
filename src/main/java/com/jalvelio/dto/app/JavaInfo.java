/*
 * Carries four text facts about a Java runtime: the runtime name, VM name, vendor and version.
 * They form an immutable value that the annotated constructor builds from JSON, and equality,
 * hashing and toString all use those four fields.
 */
package com.jalvelio.dto.app;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * ALWAYS makes null fields serialize as explicit JSON nulls instead of being dropped.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class JavaInfo {
	
	private final String runtimeName;
	private final String vmName;
	private final String vendor;
	private final String version;
	
	@JsonCreator
	public JavaInfo(@JsonProperty("runtimeName") String runtimeName
			, @JsonProperty("vmName") String vmName
			, @JsonProperty("vendor") String vendor
			, @JsonProperty("version") String version) {
		
		this.runtimeName = runtimeName;
		this.vmName = vmName;
		this.vendor = vendor;
		this.version = version;
	}

	public String getRuntimeName() {
		return runtimeName;
	}

	public String getVmName() {
		return vmName;
	}

	public String getVendor() {
		return vendor;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof JavaInfo)) return false;
		JavaInfo javaInfo = (JavaInfo) o;
		// Any field may be null, and Objects.equals counts two nulls as equal, so two instances
		// with every field null are equal.
		return Objects.equals(runtimeName, javaInfo.runtimeName) &&
				Objects.equals(vmName, javaInfo.vmName) &&
				Objects.equals(vendor, javaInfo.vendor) &&
				Objects.equals(version, javaInfo.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(runtimeName, vmName, vendor, version);
	}

	@Override
	public String toString() {
		return "JavaInfo{" +
				"runtimeName='" + runtimeName + '\'' +
				", vmName='" + vmName + '\'' +
				", vendor='" + vendor + '\'' +
				", version='" + version + '\'' +
				'}';
	}
}
