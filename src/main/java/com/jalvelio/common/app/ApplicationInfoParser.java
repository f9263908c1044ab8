/*
 * Builds an ApplicationInfo from the "Version" section of a jar's manifest. parse opens the jar
 * through getManifest and wraps that section in ApplicationAttributes, which rejects missing
 * required keys. It then converts the raw strings to the enum, boolean and int fields. Failures
 * surface as unchecked exceptions, most of them with localized messages.
 */
package com.jalvelio.common.app;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ClientEdition;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ApplicationInfoParser {

	/**
	 * This names the manifest section that holds every attribute below; the main section is never
	 * read.
	 */
	private static final String VERSION_ENTRIES = "Version";
	private static final String CLIENT_TYPE_ATTR = "ClientType";
	private static final String CLIENT_VERSION_ATTR = "ClientVersion";
	private static final String CLIENT_BUILD_ATTR = "ClientBuild";
	private static final String CLIENT_BRANCH_ATTR = "ClientBranch";
	private static final String DISPLAY_BRANCH_ATTR = "DisplayBranch";
	private static final String PROTOCOL_VERSION_ATTR = "Protocol";
	private static final String BRAND_COMPATIBILITY_VERSION_ATTR = "BrandCompatibilityVersion";

	private final StringResource strRes;

	public ApplicationInfoParser(StringResource strRes) {
		this.strRes = strRes;
	}

	public ApplicationInfo parse(String jar) {
		File file = new File(jar);
		Manifest manifest = getManifest(file);
		// A missing section becomes an empty Attributes. The first required lookup then reports a
		// missing attribute rather than failing on null.
		ApplicationAttributes attributes = new ApplicationAttributes(strRes, jar,
				Optional.ofNullable(manifest.getAttributes(VERSION_ENTRIES)).orElseGet(Attributes::new));
		String clientType = attributes.getValue(CLIENT_TYPE_ATTR);
		String clientVersion = attributes.getValue(CLIENT_VERSION_ATTR);
		String clientBuild = attributes.getValue(CLIENT_BUILD_ATTR);
		String clientBranch = attributes.getValue(CLIENT_BRANCH_ATTR);
		String protocolValue = attributes.getValue(PROTOCOL_VERSION_ATTR);
		// DisplayBranch is the only optional key. If it is absent, or has any text other than
		// "true" (case ignored), the result is false.
		boolean displayBranch = Boolean.parseBoolean(attributes.getOptionalValue(DISPLAY_BRANCH_ATTR).orElse("false"));
		// Text that is not an integer throws NumberFormatException here, unwrapped, unlike the
		// manifest and attribute errors.
		int protocol = Integer.parseInt(protocolValue);
		int brandCompatibilityVersion = Integer.parseInt(attributes.getValue(BRAND_COMPATIBILITY_VERSION_ATTR));
		// ClientType must match a ClientEdition constant name exactly, or valueOf throws
		// IllegalArgumentException. The stored jar name is the bare file name, with directories
		// dropped.
		return new ApplicationInfo(file.getName(), ClientEdition.valueOf(clientType), clientVersion, clientBuild, clientBranch, displayBranch,
				protocol, brandCompatibilityVersion);
	}

	/**
	 * The try-with-resources closes the jar before the Manifest is returned. An IOException
	 * becomes CouldNotLoadApplicationInfoException. A null manifest throws
	 * ApplicationManifestNotFoundException from inside the try, and the catch does not wrap it
	 * because it is not an IOException.
	 */
	private Manifest getManifest(File jar) {
		try (JarFile jarFile = new JarFile(jar)) {
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				throw new ApplicationManifestNotFoundException(strRes, jar);
			}
			return manifest;
		}
		catch (IOException ex) {
			throw new CouldNotLoadApplicationInfoException(strRes, jar, ex);
		}
	}

	/**
	 * Pairs one manifest section with the jar path as the caller gave it, so that a failed lookup
	 * can name both the jar and the key.
	 */
	private static class ApplicationAttributes {
		private final StringResource strRes;
		private final String jar;
		private final Attributes attributes;

		ApplicationAttributes(StringResource strRes, String jar, Attributes attributes) {
			this.strRes = strRes;
			this.jar = jar;
			this.attributes = attributes;
		}

		/**
		 * A null from Attributes means the key is absent and becomes
		 * MissingApplicationAttributeException. An empty value is accepted and returned.
		 */
		private String getValue(String name) {
			String value = attributes.getValue(name);
			if (value == null) {
				throw new MissingApplicationAttributeException(strRes, jar, name);
			}
			return value;
		}

		private Optional<String> getOptionalValue(String name) {
			return Optional.ofNullable(attributes.getValue(name));
		}
	}
}
