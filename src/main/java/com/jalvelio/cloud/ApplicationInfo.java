/*
 * Immutable description of the running application: its name, edition, version, brand fields,
 * compatibility versions, protocol version, update architecture and the licences it holds. The
 * constructor rejects null for the name, edition, version and brand fields and requires a
 * non-empty licence list. The JRE compatibility version and update architecture may be null; the
 * latter is returned wrapped in an Optional.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

public class ApplicationInfo
{
	private final String name;
	private final String edition;
	private final String version;
	private final String brandId;
	private final String brandVersion;
	private final String brandCompatibilityVersion;
	private final String jreCompatibilityVersion;
	private final int protocolVersion;
	private final String updateArchitecture;
	private final ImmutableList<Licence> licences;

	public ApplicationInfo(final String name, final String edition, final String version, final String brandId, final String brandVersion, final String brandCompatibilityVersion, final String jreCompatibilityVersion, final int protocolVersion, final String updateArchitecture, final ImmutableList<Licence> licences)
	{
		Preconditions.checkNotNull(name, "name");
		Preconditions.checkNotNull(edition, "edition");
		Preconditions.checkNotNull(version, "version");
		Preconditions.checkNotNull(brandId, "brandId");
		Preconditions.checkNotNull(brandVersion, "brandVersion");
		Preconditions.checkNotNull(brandCompatibilityVersion, "brandCompatibilityVersion");
		Preconditions.checkNotNull(licences, "licences");
		// A null licence list fails the previous check with NullPointerException; an empty one
		// fails here with IllegalArgumentException.
		Preconditions.checkArgument(!licences.isEmpty(), "licences empty");

		this.name = name;
		this.edition = edition;
		this.version = version;
		this.brandId = brandId;
		this.brandVersion = brandVersion;
		this.brandCompatibilityVersion = brandCompatibilityVersion;
		this.jreCompatibilityVersion = jreCompatibilityVersion;
		this.protocolVersion = protocolVersion;
		this.updateArchitecture = updateArchitecture;
		this.licences = licences;
	}

	public String getName()
	{
		return name;
	}

	public String getEdition()
	{
		return edition;
	}

	public String getVersion()
	{
		return version;
	}

	public String getBrandId()
	{
		return brandId;
	}

	public String getBrandVersion()
	{
		return brandVersion;
	}

	public String getBrandCompatibilityVersion()
	{
		return brandCompatibilityVersion;
	}

	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	/**
	 * May return null, since the constructor does not check this value.
	 */
	public String getJreCompatibilityVersion()
	{
		return jreCompatibilityVersion;
	}

	/**
	 * Empty when the architecture of updates is not known.
	 */
	public Optional<String> getUpdateArchitecture()
	{
		return Optional.ofNullable(updateArchitecture);
	}

	public ImmutableList<Licence> getLicences()
	{
		return licences;
	}

	/**
	 * Both public constructors funnel into the package-private one, so a licence without a version
	 * holds Optional.empty() rather than null.
	 */
	public static class Licence
	{
		private final int id;
		private final Optional<String> version;

		public Licence(final int id)
		{
			this(id, Optional.empty());
		}

		public Licence(final int id, final String version)
		{
			// Optional.of throws NullPointerException for a null version; use the one-argument
			// constructor when there is none.
			this(id, Optional.of(version));
		}

		Licence(final int id, final Optional<String> version)
		{
			this.id = id;
			this.version = version;
		}

		public int getId()
		{
			return id;
		}

		public Optional<String> getVersion()
		{
			return version;
		}
	}
}
