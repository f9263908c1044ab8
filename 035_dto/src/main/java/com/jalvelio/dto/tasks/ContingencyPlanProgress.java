package com.jalvelio.dto.tasks;

public class ContingencyPlanProgress extends TaskStatusValue {

}
