/*
 * Reads an INI settings file and flattens the keys of every section into one map, which the
 * getters then query by fixed key name. load must be called before the getters return values.
 * Until then, and for keys the file lacks, each getter returns an empty Optional.
 */
package com.jalvelio.capita.handlers;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.ini4j.Profile;
import org.ini4j.Wini;

public class SIMSIniParser {

	private final Map<String, String> properties;

	public SIMSIniParser() {
		this.properties = Maps.newHashMap();
	}

	public void load(File file) throws IOException {
		// Clearing first means that reloading a different file drops keys that only the earlier
		// file had.
		properties.clear();
		Wini ini = new Wini(file);
		Set<Map.Entry<String, Profile.Section>> sections = ini.entrySet();
		for(Map.Entry<String, Profile.Section> val : sections) {
			Set<Map.Entry<String, String>> values = val.getValue().entrySet();
			for (Map.Entry<String, String> entry : values) {
				// Section names are discarded, so if two sections share a key, the value from the
				// section iterated last wins.
				properties.put(entry.getKey(), entry.getValue());
			}
		}

	}
	
	Optional<String> getProperty(String property) {
		return Optional.ofNullable(properties.get(property));
	}
	
	public Optional<String> getSIMS_SharedDirectory() {
		return getProperty("SIMSDirectory");
	}

	public Optional<String> getServerName() {
		return getProperty("ServerName");
	}

	public Optional<String> getDatabaseName() {
		return getProperty("DatabaseName");
	}
	
	public Optional<String> getRedirectPath() {
		return getProperty("REDIRECT");
	}
	
	public Optional<String> getSIMS_DotNetDirectory() {
		return getProperty("SIMSDotNetDirectory");
	}
	
	public Optional<String> getSimsDB_Attach() {
		return getProperty("SIMSSQLAppsDirectory");
	}
	
	public Optional<String> getFMS_ConnectDirectory() {
		return getProperty("FinanceDirectory");
	}

	public Optional<String> getFMS_DB_Attach() {
		return getProperty("FMSSQLAppsDirectory");
	}
}
