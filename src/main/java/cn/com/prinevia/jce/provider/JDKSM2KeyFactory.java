/*
 * Turns encoded keys and EC key specs into the provider's SM2 key objects. For private keys it
 * accepts PKCS#8 encodings and ECPrivateKeySpec, and for public keys X.509 SubjectPublicKeyInfo
 * encodings and ECPublicKeySpec. Any other spec class throws InvalidKeySpecException. Keys cannot
 * be exported to specs, and only the provider's own key classes pass translation.
 */
package cn.com.prinevia.jce.provider;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * SM2 keys from PKCS#8 and X.509 encodings and from EC key specs.
 */
public class JDKSM2KeyFactory extends KeyFactorySpi {

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
	if (keySpec instanceof PKCS8EncodedKeySpec) {
	    try {
		// Any failure here, whether bad DER or a structure that the key class rejects, is rethrown
		// as InvalidKeySpecException carrying the cause's text.
		return new JCESM2PrivateKey(PrivateKeyInfo.getInstance(ASN1Object
			.fromByteArray(((PKCS8EncodedKeySpec) keySpec).getEncoded())));
	    } catch (Exception e) {
		throw new InvalidKeySpecException(e.toString());
	    }
	}
	if (keySpec instanceof ECPrivateKeySpec) {
	    // A private key built from a spec carries no public point. The tests show getX returning
	    // null for such a key, and SM3WITHSM2 signing refusing it.
	    return new JCESM2PrivateKey((ECPrivateKeySpec) keySpec);
	}
	throw new InvalidKeySpecException("Unknown KeySpec type: " + keySpec.getClass().getName());
    }

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
	if (keySpec instanceof X509EncodedKeySpec) {
	    try {
		return new JCESM2PublicKey(SubjectPublicKeyInfo.getInstance(ASN1Object
			.fromByteArray(((X509EncodedKeySpec) keySpec).getEncoded())));
	    } catch (Exception e) {
		throw new InvalidKeySpecException(e.toString());
	    }
	}
	if (keySpec instanceof ECPublicKeySpec) {
	    return new JCESM2PublicKey((ECPublicKeySpec) keySpec);
	}
	throw new InvalidKeySpecException("Unknown KeySpec type: " + keySpec.getClass().getName());
    }

    protected KeySpec engineGetKeySpec(Key key, Class spec) throws InvalidKeySpecException {
	// Export to a key spec always throws, whatever key and spec class are given.
	throw new InvalidKeySpecException("not supported");
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
	// Keys of these two classes are returned unchanged. Any other key, even a JCA EC key, is
	// rejected rather than converted.
	if (key instanceof JCESM2PublicKey || key instanceof JCESM2PrivateKey) {
	    return key;
	}
	throw new InvalidKeyException("key type unknown");
    }
}
