package com.jalvelio.dump;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;

import java.io.Closeable;
import java.util.Optional;

/**
 * Returned by DumpService.dump. It is Closeable, so whoever receives it closes it.
 */
public interface Dump extends Closeable {
	SelectionModelCustomizer getFileSelectionModelCustomizer();

	SelectionModelCustomizer getOfflineSelectionModelCustomizer();

	IndexCustomizer getIndexCustomizer();

	String status(StringResource strRes);

	/**
	 * The status to show while the dump is closed, its own status where it has one.
	 */
	default Optional<String> closeStatus(StringResource strRes) {
		return Optional.ofNullable(status(strRes));
	}
}
