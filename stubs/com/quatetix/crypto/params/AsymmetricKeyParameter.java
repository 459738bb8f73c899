/* Stand-in for the cryptography library's AsymmetricKeyParameter (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.crypto.params;

public class AsymmetricKeyParameter extends org.bouncycastle.crypto.params.AsymmetricKeyParameter {

	public AsymmetricKeyParameter(boolean privateKey) {
		super(privateKey);
	}
}
