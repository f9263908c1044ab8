/*
 * Mutable bean for one VSS writer: its name, a string-array path and its components.
 */
package com.jalvelio.dto.vss;

import java.util.ArrayList;
import java.util.List;

public class GenericVssWriterModel {
    private String name;
    private String[] path;
    /**
     * Starts empty and has no setter, so components are added to the list that getComponents
     * returns.
     */
    private List<GenericVssWriterComponentModel> components = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getPath() {
        return path;
    }

    public void setPath(String[] path) {
        this.path = path;
    }

    public List<GenericVssWriterComponentModel> getComponents() {
        return components;
    }
}
