/*
 * Converts the provider's JCE SM2 keys into the engine parameter classes and maps the SM2
 * signature names to their OID strings. The certificate generator and the PKCS#10 request use it
 * so that either kind of name works.
 */
package cn.com.prinevia.util;

import cn.com.prinevia.asn1.pkcs.GBObjectIdentifiers;
import cn.com.prinevia.crypto.params.SM2PrivateKeyParameters;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import cn.com.prinevia.jce.provider.JCESM2PrivateKey;
import cn.com.prinevia.jce.provider.JCESM2PublicKey;

/**
 * SM2 密钥与引擎参数之间的转换。
 */
public class SM2Util {

    public static SM2PublicKeyParameters generatePublicKeyParameter(JCESM2PublicKey key) {
	// The public parameters take the affine X and Y of the key's point W.
	return new SM2PublicKeyParameters(key.getW().getAffineX(), key.getW().getAffineY());
    }

    public static SM2PrivateKeyParameters generatePrivateKeyParameter(JCESM2PrivateKey key) {
	// The private parameters take the key's private value S. No public point is carried across.
	return new SM2PrivateKeyParameters(key.getS());
    }

    /**
     * @return the OID of an SM2 signature name, any other name unchanged
     */
    public static String getSignatureOID(String signatureAlgorithm) {
	// The match ignores case, so "sm3withsm2" gives "1.2.156.10197.1.501". An OID or any other
	// name, and null, comes back as passed in.
	if ("SM3WITHSM2".equalsIgnoreCase(signatureAlgorithm)) {
	    return GBObjectIdentifiers.sm3WithSM2.getId();
	}
	if ("SHA1WITHSM2".equalsIgnoreCase(signatureAlgorithm)) {
	    return GBObjectIdentifiers.sha1WithSM2.getId();
	}
	return signatureAlgorithm;
    }
}
