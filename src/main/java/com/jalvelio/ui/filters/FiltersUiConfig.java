/*
 * Lets Spring scan this package so its annotated classes become beans.
 */
package com.jalvelio.ui.filters;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;

@Component
@ComponentScan
public class FiltersUiConfig {
}
