/*
 * Stores PKCS#12 bag attributes by OID for a key, in the order they were first set.
 */
package cn.com.prinevia.jce.provider;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PKCS#12 bag attributes of a key, kept in the order they were first set.
 */
class PKCS12BagAttributeCarrierImpl implements PKCS12BagAttributeCarrier {

    /**
     * LinkedHashMap keeps insertion order. Setting an OID again replaces its value but keeps its
     * first position.
     */
    private Map attributes = new LinkedHashMap();

    public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute) {
	attributes.put(oid, attribute);
    }

    public DEREncodable getBagAttribute(DERObjectIdentifier oid) {
	// Returns null when no attribute has been set for the OID.
	return (DEREncodable) attributes.get(oid);
    }

    public Enumeration getBagAttributeKeys() {
	return Collections.enumeration(attributes.keySet());
    }
}
