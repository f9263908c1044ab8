/*
 * A settings profile as an ordered list of key/value pairs that starts empty and does not stop
 * duplicate keys.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    private List<KeyValuePair> settings = new ArrayList<>();

    public List<KeyValuePair> getSettings() {
        return settings;
    }
}
