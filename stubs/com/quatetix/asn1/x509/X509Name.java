/* Stand-in for the cryptography library's X509Name (com.quatetix copy of the Bouncy Castle API); hands on to org.bouncycastle (bcprov-jdk18on). */
package com.quatetix.asn1.x509;

import com.quatetix.asn1.DERObject;
import com.quatetix.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

import java.util.Vector;

public class X509Name extends DERObject {

	public static final DERObjectIdentifier CN = new DERObjectIdentifier("2.5.4.3");
	public static final DERObjectIdentifier TELEPHONE_NUMBER = new DERObjectIdentifier("2.5.4.20");

	public X509Name(X500Name name) {
		super(name);
	}

	/** The values of every attribute of type oid, in order, as strings. */
	public Vector getValues(DERObjectIdentifier oid) {
		Vector<String> values = new Vector<String>();
		for (RDN rdn : ((X500Name) bc).getRDNs()) {
			for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
				if (atv.getType().equals(toBC(oid))) {
					// Values that are not ASN1Strings come out through toString() here; the old
					// Bouncy Castle X509Name gave them as '#' plus hex.
					values.add(atv.getValue() instanceof ASN1String ? ((ASN1String) atv.getValue()).getString()
							: atv.getValue().toString());
				}
			}
		}
		return values;
	}
}
