/*
 * List of task status entries; it starts empty and is filled through getTasks.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class TaskStatusList {
    private List<TaskStatusListEntry> tasks = new ArrayList<>();

    public List<TaskStatusListEntry> getTasks() {
        return tasks;
    }
}
