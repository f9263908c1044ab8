package com.jalvelio.dto.tasks;

public class GenericServiceTaskSuccess extends TaskSuccessResult {

}
