package com.jalvelio.dto.tasks;

public class UpdateCheckProgress extends TaskStatusValue {

}
