/*
 * Wraps a delegate X509TrustManager: each check runs the delegate first, then applies extra rules
 * and logs the peer's subject. For server chains, checkTrial tests whether any certificate in the
 * chain verifies against the given root. A chain that fails that test is accepted with a warning
 * only while trialCertificateAllowed is true. The first chain that passes it while trials are
 * still allowed turns the flag off and fires the upgrade callback. Because the flag lives on the
 * instance, later server checks reject unsigned chains after that switch.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CustomX509TrustManager implements X509TrustManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CustomX509TrustManager.class);

	private final StringResource strRes;
	private final X509TrustManager manager;
	private final Certificate root;
	private final CertificateUpgradeCallback callback;
	/**
	 * Not final because checkTrial flips it; the code only ever moves it from true to false.
	 */
	private boolean trialCertificateAllowed;

	CustomX509TrustManager(
		StringResource strRes,
		X509TrustManager manager,
		Certificate root,
		boolean trialCertificateAllowed,
		CertificateUpgradeCallback callback)
	{
		Preconditions.checkNotNull(strRes, "strRes");
		Preconditions.checkNotNull(manager, "manager");
		Preconditions.checkNotNull(root, "root");
		Preconditions.checkNotNull(callback, "callback");

		this.strRes = strRes;
		this.manager = manager;
		this.root = root;
		this.trialCertificateAllowed = trialCertificateAllowed;
		this.callback = callback;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		manager.checkClientTrusted(chain, authType);
		// chain[0] is the peer's own certificate; it is logged only after the delegate has
		// accepted the chain, because a rejection throws first.
		checkInfo(strRes.getString("client"), chain[0]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Trial detection runs only on chains the delegate already trusts, and the subject is
		// logged only once the trial rule has passed.
		manager.checkServerTrusted(chain, authType);
		checkTrial(chain);
		checkInfo(strRes.getString("server"), chain[0]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return manager.getAcceptedIssuers();
	}

	/**
	 * Returns true at the first certificate whose signature verifies with the given public key;
	 * failed verifications are swallowed and the next one is tried, and an empty chain yields
	 * false.
	 */
	private boolean isSignedWith(X509Certificate[] chain, Certificate certificate)
	{
		for (X509Certificate cert : chain)
			try
			{
				cert.verify(certificate.getPublicKey());
				return true;
			}
			catch (GeneralSecurityException ignored)
			{
			}

		return false;
	}

	private void checkTrial(X509Certificate[] chain) throws CertificateException
	{
		boolean trialCertificate = !isSignedWith(chain, root);

		if (trialCertificate)
		{
			if (!trialCertificateAllowed)
			{
				LOGGER.error(strRes.getString("certificate.downgrade.error.full.to.trial"));
				throw new CertificateDowngradeException(strRes);
			}

			LOGGER.warn(strRes.getString("the.storage.platform.is.using.a.temporary.certificate.and.not.a.signed.certificate"));
		}
		else if (trialCertificateAllowed)
		{
			// passing 'temporary certificate' -> 'real certificate':
			// one shot change disallowing temporary certificates from now on
			trialCertificateAllowed = false;
			callback.certificateUpgraded();
		}
	}

	/**
	 * Subject attributes that are absent come out as null in the log message; the only failure is
	 * a subject name that cannot be parsed.
	 */
	private void checkInfo(String origin, X509Certificate certificate) throws CertificateException
	{
		X500Principal subject = certificate.getSubjectX500Principal();
		Map<String, String> map = parseSubject(subject.getName());
		String commonName = map.get("CN");
		String organizationName = map.get("O");
		String localityName = map.get("L");
		LOGGER.info(MessageFormat.format(strRes.getString("0.name.1.2.3"), origin, commonName, organizationName, localityName));
	}

	private static Map<String, String> parseSubject(String name) throws CertificateException
	{
		Map<String, String> map = new HashMap<>();
		try
		{
			for (Rdn rdn : new LdapName(name).getRdns())
				map.putIfAbsent(rdn.getType(), String.valueOf(rdn.getValue()));
		}
		catch (InvalidNameException e)
		{
			throw new CertificateException(e);
		}
		return map;
	}
}
