package com.jalvelio.dto.tasks;

public class ContingencyPlanSuccess extends TaskSuccessResult {

}
