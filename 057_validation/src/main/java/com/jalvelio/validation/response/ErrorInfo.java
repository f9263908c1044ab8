package com.jalvelio.validation.response;

public class ErrorInfo {
}
