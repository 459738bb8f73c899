/* Stand-in for the cryptography library's DERObject (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

public class DERObject implements DEREncodable {

	protected final ASN1Encodable bc;

	protected DERObject(ASN1Encodable bc) {
		this.bc = bc;
	}

	/** The Bouncy Castle object behind o, or o itself. */
	public static Object toBC(Object o) {
		return o instanceof DERObject ? ((DERObject) o).bc : o;
	}

	static DERObject wrap(ASN1Encodable o) {
		ASN1Primitive p = o.toASN1Primitive();
		if (p instanceof org.bouncycastle.asn1.ASN1Sequence) {
			return new DERSequence((org.bouncycastle.asn1.ASN1Sequence) p);
		}
		return new DERObject(p);
	}

	public DERObject getDERObject() {
		return this;
	}

	public byte[] getDEREncoded() {
		try {
			return bc.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean equals(Object o) {
		return o instanceof DERObject && bc.equals(((DERObject) o).bc);
	}

	public int hashCode() {
		return bc.hashCode();
	}
}
