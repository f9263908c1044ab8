package com.jalvelio.validation.response;

public class RestResponseStatus {
}
