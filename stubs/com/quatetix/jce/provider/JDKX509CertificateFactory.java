/* Stand-in for the cryptography library's JDKX509CertificateFactory: Bouncy Castle's X.509 factory, giving an SM2 key as JCESM2PublicKey. */
package com.quatetix.jce.provider;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class JDKX509CertificateFactory {

	public JDKX509CertificateFactory() {
	}

	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		return SM2Certificate.wrap(CertificateFactory.getInstance("X.509", JDKPKCS12KeyStore.BC).generateCertificate(in));
	}
}
