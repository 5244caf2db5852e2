package cn.com.prinevia.x509;

import cn.com.prinevia.util.SM2Util;

/**
 * BouncyCastle's X.509 v3 certificate generator, which also takes the SM2 signature names.
 */
public class X509V3CertificateGenerator extends org.bouncycastle.x509.X509V3CertificateGenerator {

    public void setSignatureAlgorithm(String signatureAlgorithm) {
	// SM2 names become OID strings first; any other name passes through unchanged.
	super.setSignatureAlgorithm(SM2Util.getSignatureOID(signatureAlgorithm));
    }
}
