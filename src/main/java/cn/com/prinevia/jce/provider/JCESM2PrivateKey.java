/*
 * Holds an SM2 private scalar s and, when known, the affine public coordinates x and y, and
 * exposes them through both the JCE ECPrivateKey view and the package's own ECC view. Constructors
 * fill the fields from engine parameters, a bare key spec, or a parsed DER structure, and
 * getEncoded turns them back into a PKCS#8 PrivateKeyInfo. The public point is optional: a key
 * built from a spec carries only s, so its encoding leaves out the public key, and a signer that
 * needs the point rejects it. Bag attributes live in a separate carrier and play no part in
 * equality or hashing.
 */
package cn.com.prinevia.jce.provider;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import cn.com.prinevia.asn1.pkcs.GBObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cn.com.prinevia.asn1.pkcs.SM2PrivateKeyStructure;
import cn.com.prinevia.asn1.pkcs.SM2PublicKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cn.com.prinevia.crypto.params.SM2PrivateKeyParameters;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import cn.com.prinevia.ecc.ECCPrivateKey;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.util.Enumeration;

public class JCESM2PrivateKey implements ECPrivateKey, PKCS12BagAttributeCarrier, ECCPrivateKey
{
    static final long serialVersionUID = -8145849727580266753L;

    /**
     * Stores the PKCS#12 bag attributes; the three bag methods below only delegate to it.
     */
    private PKCS12BagAttributeCarrierImpl attrCarrier = new PKCS12BagAttributeCarrierImpl();

    private static BigInteger MAX_KEY_INDEX = new BigInteger("50");

    private BigInteger s;
    private BigInteger x;
    private BigInteger y;

    private void setS(BigInteger s) {
	this.s = s;
    }

    /**
     * Copies d from the private parameters and the point coordinates from the public ones, so the
     * key can be encoded with its public key and used for SM3 signing with the ID step.
     */
    public JCESM2PrivateKey(SM2PrivateKeyParameters prikey, SM2PublicKeyParameters pubkey) {
	this.s = prikey.getD();
	this.x = pubkey.getX();
	this.y = pubkey.getY();
    }

    /**
     * Only s is taken from the spec; x and y stay null and the spec's curve parameters are not
     * kept.
     */
    public JCESM2PrivateKey(ECPrivateKeySpec spec) {
	setS(spec.getS());
    }

    public JCESM2PrivateKey(SM2PrivateKeyStructure structure) {
	setS(structure.getKey());
	// The public key inside the structure is optional; when it is absent, x and y stay null.
	DERBitString publicKeyData = structure.getPublicKey();
	if (publicKeyData != null) {
	    SM2PublicKeyStructure pubKey = new SM2PublicKeyStructure(publicKeyData);
	    this.x = pubKey.getQ().getAffineX();
	    this.y = pubKey.getQ().getAffineY();
	}
    }

    public JCESM2PrivateKey(PrivateKeyInfo info) {

	try {
	    // Any failure here, including a private key that is not an ASN.1 sequence, is turned into
	    // an IllegalArgumentException.
	    SM2PrivateKeyStructure structure = new SM2PrivateKeyStructure((ASN1Sequence) info.getPrivateKey());
	    setS(structure.getKey());
	    DERBitString publicKeyData = structure.getPublicKey();
	    if (publicKeyData != null) {
		SM2PublicKeyStructure pubKey = new SM2PublicKeyStructure(publicKeyData);
		this.x = pubKey.getQ().getAffineX();
		this.y = pubKey.getQ().getAffineY();
	    }
	}

	catch (Exception e) {
	    throw new IllegalArgumentException("invalid info structure in SM2 public key");
	}
    }

    /**
     * return the name of the algorithm.
     */
    public String getAlgorithm() {
	return "SM2";
    }

    /**
     * return the format for this key.
     */
    public String getFormat() {
	return "PKCS#8";
    }

    /**
     * Returns a PKCS#8 PrivateKeyInfo structure, DER encoded.
     * 
     * @return PKCS#8 byte encoding of the key.
     */
    public byte[] getEncoded() {
	// The algorithm identifier is id-ecPublicKey, with the SM2 curve OID as its X9.62 parameters.
	X962Parameters params = new X962Parameters(GBObjectIdentifiers.sm2);
	DERBitString pubkey = null;
	// The public point is written only when both coordinates are known; a key with just one of
	// them is encoded without it.
	if ((x != null) && (y != null)) {
	    pubkey = new DERBitString(new SM2PublicKeyStructure(new ECPoint(x, y)).getPublicKey());
	}
	SM2PrivateKeyStructure sm2Structure = new SM2PrivateKeyStructure(s, pubkey, null);
	PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
		params.getDERObject()), sm2Structure.getDERObject());
	return info.getDEREncoded();
    }

    /**
     * simply the hash code of the private value
     * 
     * @return the hash code
     */
    public int hashCode() {
	return this.getS().hashCode();
    }

    /**
     * Equality looks at s alone, as hashCode does, so two keys with the same scalar but different
     * or missing coordinates are equal.
     */
    public boolean equals(Object o) {
	if (o == this) {
	    return true;
	}

	if (!(o instanceof JCESM2PrivateKey)) {
	    return false;
	}

	JCESM2PrivateKey key = (JCESM2PrivateKey) o;
	return key.getS().equals(s);
    }

    /**
     * Returns the private value
     * 
     * @return the private value
     */
    public BigInteger getS() {
	return s;
    }

    /**
     * Returns the private value as 32 bytes
     * 
     * @return the private value
     */
    public byte[] getD() {
	// Left-pads s with zeros to a fixed 32-byte big-endian form; for example, s = 1 gives 31 zero
	// bytes followed by 0x01.
	return new X9IntegerConverter().integerToBytes(s, 32);
    }

    /**
     * Returns the affine x coordinate of the public point
     * 
     * @return the x coordinate, or null if unknown
     */
    public BigInteger getX() {
	return x;
    }

    /**
     * Returns the affine y coordinate of the public point
     * 
     * @return the y coordinate, or null if unknown
     */
    public BigInteger getY() {
	return y;
    }

    public ECParameterSpec getParams() {
	return null;
    }

    public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute) {
	attrCarrier.setBagAttribute(oid, attribute);
    }

    public DEREncodable getBagAttribute(DERObjectIdentifier oid) {
	return attrCarrier.getBagAttribute(oid);
    }

    public Enumeration getBagAttributeKeys() {
	return attrCarrier.getBagAttributeKeys();
    }

    public String toString() {
	StringBuffer buf = new StringBuffer();
	String nl = System.getProperty("line.separator");

	buf.append("SM2 Private Key").append(nl);
	buf.append("                  d: ").append(this.s.toString(16)).append(nl);
	// the public point is absent when built from an ECPrivateKeySpec
	if (this.x != null) {
	    buf.append("            AffineX: ").append(this.x.toString(16)).append(nl);
	}
	if (this.y != null) {
	    buf.append("            AffineY: ").append(this.y.toString(16)).append(nl);
	}

	return buf.toString();
    }
}
