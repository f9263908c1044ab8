package com.jalvelio.ui.sql;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan( {} )
public class SqlUiConfig
{
}
