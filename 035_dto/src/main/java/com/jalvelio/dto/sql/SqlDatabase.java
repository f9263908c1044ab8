package com.jalvelio.dto.sql;

public class SqlDatabase {
}
