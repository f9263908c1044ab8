package com.jalvelio.validation;

public class BeanValidationRestHelper {
}
