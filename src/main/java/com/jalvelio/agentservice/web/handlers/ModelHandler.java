/*
 * Base for handlers that push a transfer model through a ModelCustomizer and turn the outcome into
 * an empty HTTP response: 200 after a successful write, 500 when the customizer throws
 * IOException. Each outcome is logged under the model name given to the constructor.
 */
package com.jalvelio.agentservice.web.handlers;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.ModelCustomizer;

import java.io.IOException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public abstract class ModelHandler<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ModelHandler.class);
	private final StringResource strRes;
	private final String modelName;

	protected ModelHandler(final StringResource strRes, final String modelName) {
		this.strRes = strRes;
		this.modelName = modelName;
	}

	/**
	 * Only IOException is caught. Runtime exceptions from the customizer go on to the caller
	 * unlogged.
	 */
	protected ResponseEntity<String> setTransferModel(ModelCustomizer<T> modelCustomizer, T transferModel) {
		try {
			modelCustomizer.setTransferModel(transferModel);
			// The model name fills argument 0 of the message key.
			LOGGER.info(strRes.format("json.updated.disk.0", modelName));
			return new ResponseEntity<>(HttpStatus.OK);
		} catch (IOException e) {
			LOGGER.error(MessageFormat.format(strRes.getString("json.failed.delete.0"), modelName), e);
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
