/*
 * Supplies the application's path through a single getter with no arguments.
 */
package com.jalvelio.service.config;

import java.nio.file.Path;

public interface ApplicationPath
{
	Path get();
}
