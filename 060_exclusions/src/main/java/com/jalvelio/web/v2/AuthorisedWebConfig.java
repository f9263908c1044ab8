package com.jalvelio.web.v2;

public class AuthorisedWebConfig {
}
