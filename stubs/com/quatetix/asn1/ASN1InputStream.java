/* Stand-in for the cryptography library's ASN1InputStream (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

import java.io.IOException;

public class ASN1InputStream {

	private final org.bouncycastle.asn1.ASN1InputStream in;

	public ASN1InputStream(byte[] data) {
		in = new org.bouncycastle.asn1.ASN1InputStream(data);
	}

	public DERObject readObject() throws IOException {
		org.bouncycastle.asn1.ASN1Primitive p = in.readObject();
		return p == null ? null : DERObject.wrap(p);
	}

	public void close() throws IOException {
		in.close();
	}
}
