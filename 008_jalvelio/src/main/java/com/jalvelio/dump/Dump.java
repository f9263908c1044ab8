package com.jalvelio.dump;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;

import java.io.Closeable;

/**
 * Returned by DumpService.dump. It is Closeable, so whoever receives it closes it.
 */
public interface Dump extends Closeable {
	SelectionModelCustomizer getFileSelectionModelCustomizer();

	SelectionModelCustomizer getOfflineSelectionModelCustomizer();

	IndexCustomizer getIndexCustomizer();

	String status(StringResource strRes);
}
