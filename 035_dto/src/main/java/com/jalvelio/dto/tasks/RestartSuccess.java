package com.jalvelio.dto.tasks;

public class RestartSuccess extends TaskSuccessResult {

}
