package com.jalvelio.dto.tasks;

public class LogDeletionSuccess extends TaskSuccessResult {

}
