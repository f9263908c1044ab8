/*
 * Holds a list of strings that getStreams creates empty when unset; equals and hashCode go through
 * getStreams, so an unset list and an empty one compare equal.
 */
package com.jalvelio.dto.web;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of task data streams.
 */
public class TaskDataList {

    public TaskDataList()
    {
    }

    private List<String> streams;

    public List<String> getStreams()  {
        if (streams == null) {
            streams = new ArrayList<String>();
        }
        return this.streams;
    }

    /**
     * Stores the given list as is; null is allowed and becomes an empty list on the next read.
     */
    public void setStreams(List<String> streams) {
        this.streams = streams;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskDataList that = (TaskDataList) o;
        return getStreams().equals(that.getStreams());
    }

    @Override
    public int hashCode() {
        return getStreams().hashCode();
    }

    @Override
    public String toString() {
        return "TaskDataList{" +
               "streams=" + streams +
               '}';
    }
}
