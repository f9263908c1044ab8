package com.jalvelio.dto.sql;

public class SqlServer {
}
