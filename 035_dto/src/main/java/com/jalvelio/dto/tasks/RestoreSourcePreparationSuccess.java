package com.jalvelio.dto.tasks;

public class RestoreSourcePreparationSuccess extends TaskSuccessResult {

}
