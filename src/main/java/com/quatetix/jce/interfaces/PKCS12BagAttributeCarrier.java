package com.quatetix.jce.interfaces;

import com.quatetix.asn1.DEREncodable;
import com.quatetix.asn1.DERObjectIdentifier;

import java.util.Enumeration;

/**
 * Lets a key or certificate carry PKCS#12 bag attributes, keyed by OID.
 */
public abstract interface PKCS12BagAttributeCarrier {

  public abstract void setBagAttribute(DERObjectIdentifier oid,
                                       DEREncodable attribute);

  public abstract DEREncodable getBagAttribute(DERObjectIdentifier oid);

  public abstract Enumeration getBagAttributeKeys();
}
