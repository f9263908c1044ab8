package com.jalvelio.dto.tasks;

public class RestartProgress extends TaskStatusValue {

}
