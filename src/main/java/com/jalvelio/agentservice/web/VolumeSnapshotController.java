/*
 * Serves `/volsnap` endpoints that report volume snapshot support and available providers, and
 * that read and write the snapshot configuration. `GET /model` combines the annotated config from
 * `VolumeSnapshotConfigService` with the storage system's volumes and with each provider's config,
 * converted to a DTO and then to a JSON tree. `PUT /model` goes the other way: each provider's
 * JSON is read into that provider's DTO class, bean-validated, converted to its stored form, and
 * the whole model is saved as a `VolumeSnapshotConfigModelV0`. Checked exceptions raised inside
 * stream lambdas travel out in two private runtime wrappers. `setTransferModel` unwraps them, so
 * the exception handlers see the original types.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.volsnap.VolumeSnapshotAnnotatedTransferModel;
import com.jalvelio.dto.volsnap.VolumeSnapshotAnnotatedTransferModel.VolumeAnnotatedTransferModel;
import com.jalvelio.dto.volsnap.VolumeSnapshotAnnotatedTransferModel.VolumeSupport;
import com.jalvelio.dto.volsnap.VolumeSnapshotTransferModel;
import com.jalvelio.dto.volsnap.VolumeSnapshotTransferModel.VolumeTransferModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.validation.BeanValidationRestHelper;
import com.jalvelio.validation.response.ErrorInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Streams;
import com.talrotro.volsnap.config.VolumeSnapshotAnnotatedConfig;
import com.talrotro.volsnap.config.VolumeSnapshotAnnotatedConfig.AnnotatedVolumeConfig;
import com.talrotro.volsnap.config.VolumeSnapshotConfigService;
import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModelV0;
import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModelV0.VolumeConfigModel;
import com.talrotro.volsnap.service.VolumeSnapshotFeatureService;
import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import jakarta.validation.Valid;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.Validator;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/volsnap")
public class VolumeSnapshotController
{
	private static final Logger log = LoggerFactory.getLogger(VolumeSnapshotController.class);
	private final VolumeSnapshotFeatureService featureService;
	private final VolumeSnapshotConfigService configService;
	private final VolumeSnapshotProviderRegistry providerRegistry;
	private final StorageSystemService storageSystemService;
	private final SettingStore settingStore;
	private final Validator validator;
	private final ObjectMapper objectMapper;
	private final StringResource strRes;

	@Autowired
	public VolumeSnapshotController(
		VolumeSnapshotFeatureService featureService,
		VolumeSnapshotConfigService configService,
		VolumeSnapshotProviderRegistry providerRegistry,
		StorageSystemService storageSystemService,
		SettingStore settingStore,
		Validator validator,
		ObjectMapper objectMapper,
		StringResource strRes)
	{
		this.featureService = featureService;
		this.configService = configService;
		this.providerRegistry = providerRegistry;
		this.storageSystemService = storageSystemService;
		this.settingStore = settingStore;
		this.validator = validator;
		this.objectMapper = objectMapper;
		this.strRes = strRes;
	}

	@GetMapping("/supported")
	public boolean isSupported()
	{
		return featureService.isSupported();
	}

	@GetMapping("/providers")
	public Set<String> getProviders()
	{
		// Only providers reporting `isAvailable` are listed, and collecting into a set merges
		// equal names.
		return providerRegistry.stream()
			.filter(VolumeSnapshotProvider::isAvailable)
			.map(VolumeSnapshotProvider::getName)
			.collect(Collectors.toSet());
	}

	@GetMapping("/model")
	public VolumeSnapshotAnnotatedTransferModel getAnnotatedTransferModel()
	{
		// `getAnnotatedConfig` is called once, and every field of the response is read from that
		// one config object.
		final VolumeSnapshotAnnotatedConfig config = configService.getAnnotatedConfig();

		return new VolumeSnapshotAnnotatedTransferModel(
			getAvailableVolumes(),
			config.isEnabled(),
			config.getEnabledAnnotation().toDto(),
			config.getDefaultProvider().orElse(null),
			config.getDefaultProviderAnnotation().toDto(),
			convertVolumeConfigToDto(config.getVolumeConfig()),
			convertProviderConfigToDto(config));
	}

	private List<VolumeSupport> getAvailableVolumes()
	{
		// Each volume becomes a `VolumeSupport` with its name, its mount points as display paths
		// using the platform file separator, and the names of available providers whose
		// `isVolumeSupported` accepts it. A volume that no available provider supports is dropped,
		// so the list holds only volumes that can be snapshotted.
		return Streams.stream(storageSystemService.getStorageSystem(settingStore).listVolumes())
			.map(v -> new VolumeSupport(
				v.getName(),
				Streams.stream(v.getMountPoints()).map(tp -> tp.getDisplayPath(File.separator)).toList(),
				providerRegistry.stream()
					.filter(VolumeSnapshotProvider::isAvailable)
					.filter(p -> p.isVolumeSupported(v))
					.map(VolumeSnapshotProvider::getName)
					.collect(Collectors.toSet())))
			.filter(vs -> !vs.getSupportedProviders().isEmpty())
			.toList();
	}

	/**
	 * Copies each entry under the same key, mapping the optional per-volume provider to null when
	 * absent.
	 */
	private Map<String, VolumeAnnotatedTransferModel> convertVolumeConfigToDto(Map<String, AnnotatedVolumeConfig> src)
	{
		final Map<String, VolumeAnnotatedTransferModel> volumeConfig = new HashMap<>();

		for (final Map.Entry<String, AnnotatedVolumeConfig> entry : src.entrySet())
		{
			final AnnotatedVolumeConfig vol = entry.getValue();

			volumeConfig.put(
				entry.getKey(),
				new VolumeAnnotatedTransferModel(
					vol.isEnabled(),
					vol.getEnabledAnnotation().toDto(),
					vol.getProvider().orElse(null),
					vol.getProviderAnnotation().toDto()));
		}

		return volumeConfig;
	}

	private Map<String, ObjectNode> convertProviderConfigToDto(VolumeSnapshotAnnotatedConfig config)
	{
		final Map<String, ObjectNode> m = new HashMap<>();

		// Unlike `getProviders`, no `isAvailable` filter is applied here, so every provider the
		// registry returns gets an entry.
		for (final VolumeSnapshotProvider<?, ?, ProviderAnnotatedConfig, ?, ?, ?, ?, ?> provider : providerRegistry.getAllProviders())
		{
			// The provider's config is looked up by its name and read as the provider's own
			// annotated config class, then turned into that provider's DTO.
			final ProviderAnnotatedConfig pac = config.getAnnotatedProviderConfig(
				provider.getName(),
				provider.getAnnotatedConfigClass());

			final Object dto = provider.configToDto(pac);
			// The cast to `ObjectNode` requires each DTO to serialize as a JSON object; the result
			// is keyed by provider name.
			m.put(provider.getName(), (ObjectNode) objectMapper.valueToTree(dto));
		}

		return m;
	}

	@PutMapping("/model")
	public ResponseEntity setTransferModel(@Valid @RequestBody VolumeSnapshotTransferModel model)
		throws IOException, MethodArgumentNotValidException
	{
		try
		{
			// Both conversions run before `setConfig`, so a bad volume or provider entry ends the
			// request before anything is stored.
			final VolumeSnapshotConfigModelV0 storedModel = new VolumeSnapshotConfigModelV0(
				model.isEnabled(),
				model.getDefaultProvider(),
				convertVolumeConfigDtoToStored(model.getVolumeConfig()),
				convertProviderConfigDtoToStored(model.getProviderConfig()));

			configService.setConfig(storedModel);

			return new ResponseEntity(HttpStatus.OK);
		}
		catch (final RuntimeIOException ex)
		{
			// The cause is always the `IOException` that `convertProviderConfigItem` wrapped, so
			// the cast holds, and `handleIOException` then produces a 500.
			throw (IOException) ex.getCause();
		}
		catch (final RuntimeMethodArgumentNotValidExceptionException ex)
		{
			// Rethrown with its original type, as the method's throws clause declares.
			throw (MethodArgumentNotValidException) ex.getCause();
		}
	}

	@ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
	@ExceptionHandler(value = IOException.class)
	ErrorInfo handleIOException(final IOException ex)
	{
		// Logs the full stack trace, then returns a localized title with the exception message as
		// detail.
		log.error(ex.getMessage(), ex);
		return ErrorInfo.builder()
			.title(strRes.getString("volsnap.error.updating.config"))
			.detail(ex.getMessage())
			.build();
	}

	/**
	 * `MismatchedInputException` is a subclass of `IOException`, and Spring picks the closest
	 * matching handler. So Jackson type mismatches in provider JSON get this 400 instead of the
	 * 500 from `handleIOException`.
	 */
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	@ExceptionHandler(value = MismatchedInputException.class)
	ErrorInfo handleMismatchedInputException(final MismatchedInputException ex)
	{
		log.error(ex.getMessage(), ex);
		return ErrorInfo.builder()
			.title(strRes.getString("volsnap.error.updating.config.invalid.config"))
			.detail(ex.getMessage())
			.build();
	}

	/**
	 * Raised, for example, by `convertProviderConfigItem` for a provider name the registry does
	 * not know, giving a 400.
	 */
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	@ExceptionHandler(value = IllegalArgumentException.class)
	ErrorInfo handleIllegalArgumentException(final IllegalArgumentException ex)
	{
		log.error(ex.getMessage(), ex);
		return ErrorInfo.builder()
			.title(strRes.getString("jfs2.error.updating.config.invalid.config"))
			.detail(ex.getMessage())
			.build();
	}

	/**
	 * A null map in the request body fails at `entrySet`, and `Collectors.toMap` throws
	 * `NullPointerException` for a null mapped value; this handler reports such cases as 400.
	 */
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	@ExceptionHandler(value = NullPointerException.class)
	ErrorInfo handleNullPointerException(final NullPointerException ex)
	{
		log.error(ex.getMessage(), ex);
		return ErrorInfo.builder()
			.title(strRes.getString("jfs2.error.updating.config.invalid.config"))
			.detail(ex.getMessage())
			.build();
	}

	private Map<String, VolumeConfigModel> convertVolumeConfigDtoToStored(
		Map<String, VolumeTransferModel> volumeConfig)
	{
		return volumeConfig.entrySet().stream()
			.collect(Collectors.toMap(Entry::getKey, e -> convertVolumeConfigItem(e.getValue())));
	}

	/**
	 * Keeps only the enabled flag and provider name; the transfer model carries nothing else into
	 * storage.
	 */
	private VolumeConfigModel convertVolumeConfigItem(VolumeTransferModel value)
	{
		return new VolumeConfigModel(value.isEnabled(), value.getProvider());
	}

	private Map<String, ObjectNode> convertProviderConfigDtoToStored(Map<String, ObjectNode> providerConfig)
		throws RuntimeIOException
	{
		return providerConfig.entrySet().stream()
			.collect(Collectors.toMap(Entry::getKey, e -> convertProviderConfigItem(e.getKey(), e.getValue())));
	}

	/**
	 * Resolves the provider by name, reads the JSON into the provider's DTO class, validates it
	 * with `BeanValidationRestHelper`, converts it with `dtoToStored`, and returns the stored form
	 * as an `ObjectNode`. Checked exceptions are wrapped because this runs inside a `toMap`
	 * lambda.
	 */
	private ObjectNode convertProviderConfigItem(String providerName, ObjectNode value)
		throws RuntimeIOException
	{
		try
		{
			// The raw cast lets a DTO typed as `Object` be passed to the provider's typed methods.
			VolumeSnapshotProvider<?, ?, ?, ?, Object, Object, Object, ?> provider =
				(VolumeSnapshotProvider) providerRegistry.getProvider(providerName)
					.orElseThrow(() -> new IllegalArgumentException("Invalid provider " + providerName));
			final Object dto = objectMapper.readerFor(provider.getDtoClass()).readValue(value);

			BeanValidationRestHelper.validate(validator, getClass(), dto, 0);

			final Object stored = ((VolumeSnapshotProvider) provider).dtoToStored(dto);
			return (ObjectNode) objectMapper.valueToTree(stored);
		}
		catch (final IOException ex)
		{
			throw new RuntimeIOException(ex);
		}
		catch (final MethodArgumentNotValidException ex)
		{
			throw new RuntimeMethodArgumentNotValidExceptionException(ex);
		}
	}

	/**
	 * Carries an `IOException` out of a stream lambda; `setTransferModel` casts the cause back.
	 */
	private static class RuntimeIOException extends RuntimeException
	{
		RuntimeIOException(Throwable cause)
		{
			super(cause);
		}
	}

	/**
	 * Carries a `MethodArgumentNotValidException` out of a stream lambda, in the same way as
	 * `RuntimeIOException`.
	 */
	private static class RuntimeMethodArgumentNotValidExceptionException extends RuntimeException
	{
		RuntimeMethodArgumentNotValidExceptionException(Throwable cause)
		{
			super(cause);
		}
	}
}
