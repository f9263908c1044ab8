package com.jalvelio.dto.tasks;

public class CleanupSuccess extends TaskSuccessResult {

}
