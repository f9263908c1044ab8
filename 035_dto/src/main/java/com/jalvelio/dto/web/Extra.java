package com.jalvelio.dto.web;

public class Extra {
}
