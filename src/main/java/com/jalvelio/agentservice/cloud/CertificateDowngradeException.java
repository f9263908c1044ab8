/*
 * A CertificateException whose message comes from a StringResource lookup by a fixed key.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.common.StringResource;

import java.security.cert.CertificateException;

class CertificateDowngradeException
		extends CertificateException {
	CertificateDowngradeException(StringResource strRes) {
		super(strRes.getString("for.security.reasons.the.backup.client.will.not.connect.to.a.storage.platform.that.was.downgraded.from.a.signed.certificate.to.a.temporary.certificate"));
	}
}
