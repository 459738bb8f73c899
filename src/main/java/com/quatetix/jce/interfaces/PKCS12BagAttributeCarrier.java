/*
 * Stores and retrieves PKCS#12 bag attributes keyed by object identifier, and enumerates the
 * identifiers held.
 */
package com.quatetix.jce.interfaces;

import com.quatetix.asn1.DEREncodable;
import com.quatetix.asn1.DERObjectIdentifier;

import java.util.Enumeration;

public interface PKCS12BagAttributeCarrier {

  public void setBagAttribute(DERObjectIdentifier oid,
                              DEREncodable attribute);

  public DEREncodable getBagAttribute(DERObjectIdentifier oid);

  public Enumeration getBagAttributeKeys();
}
