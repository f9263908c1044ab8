/*
 * Client SSL context factory that wraps each X.509 trust manager Jetty creates in a
 * CustomX509TrustManager, handing it the root certificate found in the trust store, the
 * trial-certificate flag and the upgrade callback. All four constructor values are fixed for the
 * factory's life; the three object arguments must be non-null.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.locations.KeyStoreLocation;
import com.google.common.base.Preconditions;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Client SSL context whose X.509 trust managers also tell a trial certificate from one signed by
 * the root certificate of the installation's key store (see CustomX509TrustManager).
 */
class CustomSslContextFactory extends SslContextFactory.Client {
	private final StringResource strRes;
	private final KeyStoreLocation keystoreLocation;
	private final boolean trialCertificateAllowed;
	private final CertificateUpgradeCallback callback;

	CustomSslContextFactory(
		StringResource strRes,
		KeyStoreLocation keystoreLocation,
		boolean trialCertificateAllowed,
		CertificateUpgradeCallback callback)
	{
		this.strRes = Preconditions.checkNotNull(strRes, "strRes");
		this.keystoreLocation = Preconditions.checkNotNull(keystoreLocation, "keystoreLocation");
		this.trialCertificateAllowed = trialCertificateAllowed;
		this.callback = Preconditions.checkNotNull(callback, "callback");
	}

	@Override
	protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) throws Exception
	{
		// Jetty builds its default managers first; only the X.509 ones are replaced in place, and
		// all others are returned unchanged.
		TrustManager[] managers = super.getTrustManagers(trustStore, crls);
		// The root is looked up before the loop, so a store without a self-signed certificate
		// makes trust setup fail with KeyStoreException even if no manager would be wrapped.
		Certificate root = findRoot(trustStore);
		for (int i = 0; i < managers.length; i++)
		{
			if (managers[i] instanceof X509TrustManager)
			{
				managers[i] = new CustomX509TrustManager(
					strRes, (X509TrustManager) managers[i], root, trialCertificateAllowed, callback);
			}
		}
		return managers;
	}

	/**
	 * The root is the first self-signed certificate of the store, in alias order.
	 */
	private Certificate findRoot(KeyStore trustStore) throws KeyStoreException
	{
		// A null trust store skips the search and goes straight to the exception below.
		if (trustStore != null)
		{
			for (String alias : Collections.list(trustStore.aliases()))
			{
				Certificate certificate = trustStore.getCertificate(alias);
				// Self-signed is judged by subject equal to issuer; the certificate's signature is
				// not verified here.
				if (certificate instanceof X509Certificate
					&& ((X509Certificate) certificate).getSubjectX500Principal()
						.equals(((X509Certificate) certificate).getIssuerX500Principal()))
				{
					return certificate;
				}
			}
		}
		// The message names the configured key store path, whichever store was actually passed in.
		throw new KeyStoreException("No root certificate in key store " + keystoreLocation.getPath());
	}
}
