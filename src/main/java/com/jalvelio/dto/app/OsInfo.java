/*
 * Describes the operating system by short name, full name, version and tree path style, stored
 * immutably from JSON. isWindows derives a flag from the two names and is kept out of the JSON
 * output. equals, hashCode and toString use only the four stored fields.
 */
package com.jalvelio.dto.app;

import com.jalvelio.common.treepath.TreePathStyle;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class OsInfo {
	
	private final String shortName;
	private final String fullName;
	private final String version;
	private final TreePathStyle treePathStyle;
	
	@JsonCreator
	public OsInfo(@JsonProperty("shortName") String shortName
			, @JsonProperty("fullName") String fullName
			, @JsonProperty("version") String version
			, @JsonProperty("treePathStyle") TreePathStyle treePathStyle) {
		
		this.shortName = shortName;
		this.fullName = fullName;
		this.version = version;
		this.treePathStyle = treePathStyle;
	}

	public String getShortName() {
		return shortName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getVersion() {
		return version;
	}

	public TreePathStyle getTreePathStyle() {
		return treePathStyle;
	}
	
	/**
	 * JsonIgnore stops Jackson from also writing this is-prefixed boolean getter as a "windows"
	 * property.
	 */
	@JsonIgnore
	public boolean isWindows() {
		// This is a case-insensitive prefix test. A fullName of "Windows 10" lowers to "windows
		// 10" and yields true without reading shortName. fullName must be non-null, and so must
		// shortName whenever fullName does not match.
		return fullName.toLowerCase().startsWith("windows") || shortName.toLowerCase().startsWith("windows");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof OsInfo)) return false;
		OsInfo osInfo = (OsInfo) o;
		return Objects.equals(shortName, osInfo.shortName) &&
				Objects.equals(fullName, osInfo.fullName) &&
				Objects.equals(version, osInfo.version) &&
				treePathStyle == osInfo.treePathStyle;
	}

	@Override
	public int hashCode() {
		return Objects.hash(shortName, fullName, version, treePathStyle);
	}

	@Override
	public String toString() {
		return "OsInfo{" +
				"shortName='" + shortName + '\'' +
				", fullName='" + fullName + '\'' +
				", version='" + version + '\'' +
				", treePathStyle=" + treePathStyle +
				'}';
	}
}
