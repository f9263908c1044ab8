package com.jalvelio.dto.tasks;

public class CleanupProgress extends TaskStatusValue {

}
