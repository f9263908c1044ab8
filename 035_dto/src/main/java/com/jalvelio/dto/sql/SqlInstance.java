package com.jalvelio.dto.sql;

public class SqlInstance {
}
