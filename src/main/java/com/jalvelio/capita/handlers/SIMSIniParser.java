/*
 * Reads an INI file with ini4j into one flat key-to-value map and offers Optional lookups of fixed
 * keys such as the shared directory, server name and database name. Section names are discarded,
 * so a key found in two sections keeps only the value put last, and calling load again adds to or
 * overwrites the keys already held.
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

    private final Map<String,String> properties = Maps.newHashMap();


    public void load(File file) throws IOException {

        Wini ini = new Wini(file);
        for(Map.Entry<String, Profile.Section> section: ini.entrySet()){

            Set<Map.Entry<String,String>> values = section.getValue().entrySet();
            for (Map.Entry<String, String> entry: values){
                properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    Optional<String> getProperty(String property){
        String value = properties.get(property);
        // A key that is absent, or held with a null value, yields empty rather than null.
        return value == null ? Optional.empty() : Optional.of(value);
    }

    public Optional<String> getSIMS_SharedDirectory(){
        return getProperty("SIMSDirectory");
    }

    public Optional<String> getServerName(){
        return getProperty("ServerName");
    }

    public Optional<String> getDatabaseName(){
        return getProperty("DatabaseName");
    }

    public Optional<String> getRedirectPath(){
        return getProperty("REDIRECT");
    }

    public Optional<String> getSIMS_DotNetDirectory(){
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
