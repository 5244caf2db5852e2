/*
 * Wraps an SM2 public point as its two affine coordinates and encodes it as an X.509
 * SubjectPublicKeyInfo. The point can come from engine parameters, a JCE point spec or a parsed
 * SubjectPublicKeyInfo. Each constructor sets x and y from the same source point. getW,
 * getEncoded, equals, hashCode and toString all read the point back from those two fields.
 */
package cn.com.prinevia.jce.provider;

import cn.com.prinevia.asn1.pkcs.GBObjectIdentifiers;
import cn.com.prinevia.asn1.pkcs.SM2PublicKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import cn.com.prinevia.ecc.ECCPublicKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

public class JCESM2PublicKey implements ECPublicKey, ECCPublicKey {

    private static final long serialVersionUID = 1L;
    private BigInteger x;
    private BigInteger y;

    /**
     * Package-private, so only code in this package can build a key straight from engine
     * parameters.
     */
    JCESM2PublicKey(SM2PublicKeyParameters key) {
	x = key.getX();
	y = key.getY();
    }

    /**
     * Only the point's coordinates are kept; the spec's curve parameters are dropped.
     */
    public JCESM2PublicKey(ECPublicKeySpec spec) {
	x = spec.getW().getAffineX();
	y = spec.getW().getAffineY();
    }

    public JCESM2PublicKey(SubjectPublicKeyInfo info) {
	// Any failure while parsing the key bits is reported as an IllegalArgumentException.
	try {
	    SM2PublicKeyStructure pubKey = new SM2PublicKeyStructure(info.getPublicKeyData());
	    x = pubKey.getQ().getAffineX();
	    y = pubKey.getQ().getAffineY();
	}

	catch (Exception e) {
	    throw new IllegalArgumentException("invalid info structure in SM2 public key");
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.interfaces.ECPublicKey#getW()
     */
    public ECPoint getW() {
	// Each call builds a new ECPoint from the stored coordinates.
	return new ECPoint(x, y);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getAlgorithm()
     */
    public String getAlgorithm() {
	return "SM2";
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getEncoded()
     */
    public byte[] getEncoded() {
	ECPoint w = new ECPoint(x, y);
	// The SM2 curve OID is the algorithm parameter, and the key bits come from
	// SM2PublicKeyStructure's encoding of the point.
	SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
		X9ObjectIdentifiers.id_ecPublicKey, GBObjectIdentifiers.sm2), (new SM2PublicKeyStructure(w))
		.getPublicKey());
	try {
	    return info.getEncoded();
	} catch (IOException ioe) {
	    System.out.println(ioe.toString());
	}
	return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getFormat()
     */
    public String getFormat() {
	return "X.509";
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.interfaces.ECPublicKey#getParams()
     */
    public ECParameterSpec getParams() {
	return null;
    }

    public boolean equals(Object o) {
	if (o == this) {
	    return true;
	}

	if (!(o instanceof JCESM2PublicKey)) {
	    return false;
	}
	JCESM2PublicKey key = (JCESM2PublicKey) o;
	ECPoint w = new ECPoint(x, y);
	// Two keys are equal when both affine coordinates match; any other class is unequal, even
	// another ECPublicKey with the same point.
	if (key.getW().getAffineX().equals(w.getAffineX()) && key.getW().getAffineY().equals(w.getAffineY()))
	    return true;
	else
	    return false;
    }

    /**
     * Like equals, looks only at the affine coordinates.
     */
    public int hashCode() {
	return x.hashCode() ^ y.hashCode();
    }

    public String toString() {
	StringBuffer buf = new StringBuffer();
	String nl = System.getProperty("line.separator");

	buf.append("SM2 Public Key").append(nl);
	buf.append("            AffineX: ").append(this.x.toString(16)).append(nl);
	buf.append("            AffineY: ").append(this.y.toString(16)).append(nl);
	return buf.toString();
    }

}
