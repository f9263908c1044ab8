/*
 * Serves the full system recovery settings under /fsr, and is registered only when
 * NotWindowsCondition holds. A support check comes first: GET /fsr/supported returns the feature's
 * flag as is. GET /fsr then reads the model from the account setting store and converts it into a
 * transfer model. POST /fsr hands the posted model to the feature together with the current config
 * path.
 */
package com.jalvelio.agentservice.web.fsr;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.config.conditions.NotWindowsCondition;
import com.jalvelio.service.fsr.common.FsrFeature;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes the full system recovery model. Reads and writes are refused with 403 when the feature
 * reports itself unsupported. FullSystemBackupController serves the same paths on Windows.
 */
@RestController
@RequestMapping("/fsr")
@Conditional(NotWindowsCondition.class)
public class FsrController {
	private final AccountSettingsManager accountSettingsManager;
	private final FsrFeature fsrFeature;
	private final ConfigPath configPath;

	@Autowired
	public FsrController(AccountSettingsManager accountSettingsManager, FsrFeature fsrFeature, ConfigPath configPath) {
		this.accountSettingsManager = accountSettingsManager;
		this.fsrFeature = fsrFeature;
		this.configPath = configPath;
	}

	@RequestMapping(value = "/supported", method = RequestMethod.GET)
	public boolean isFullSystemBackupSupported() {
		// Both model endpoints call this same method, so they refuse exactly when this endpoint
		// reports false.
		return fsrFeature.isSupported();
	}

	@RequestMapping(method = RequestMethod.GET)
	public FsrTransferModel getFullSystemBackupModel() throws FullSystemRecoveryUnsupportedException {
		if (!isFullSystemBackupSupported()) {
			throw new FullSystemRecoveryUnsupportedException();
		}

		// The model is first built from the account setting store and only then turned into the
		// transfer DTO, so the response is always the converted form.
		return fsrFeature.createTransferModel(fsrFeature.getModel(accountSettingsManager.getSettingStore()));
	}

	@RequestMapping(method = RequestMethod.POST)
	public void setFullSystemBackupModel(@RequestBody FsrTransferModel transferModel) throws FullSystemRecoveryUnsupportedException, IOException {
		if (!isFullSystemBackupSupported()) {
			throw new FullSystemRecoveryUnsupportedException();
		}

		// The target path is fetched from configPath on every request. An IOException from the
		// write is not caught here and leaves the method.
		fsrFeature.setTransferModel(transferModel, configPath.get());
	}

	@ResponseStatus(value = HttpStatus.FORBIDDEN, reason = "Full System Recovery unsupported")
	private static class FullSystemRecoveryUnsupportedException extends RuntimeException {
	}

}
