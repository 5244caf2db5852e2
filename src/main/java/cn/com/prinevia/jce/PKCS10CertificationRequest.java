package cn.com.prinevia.jce;

import cn.com.prinevia.util.SM2Util;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x509.X509Name;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.security.auth.x500.X500Principal;

/**
 * BouncyCastle's PKCS#10 request, signed through the PrineviaJCE provider and taking the SM2
 * signature names. The subject keeps the order of its written name, as the certificates made by
 * X509V3CertificateGenerator from an X509Name do.
 */
public class PKCS10CertificationRequest extends org.bouncycastle.jce.PKCS10CertificationRequest {

    public PKCS10CertificationRequest(String signatureAlgorithm, X500Principal subject, PublicKey key,
	    ASN1Set attributes, PrivateKey signingKey) throws NoSuchAlgorithmException, NoSuchProviderException,
	    InvalidKeyException, SignatureException {
	// SM2 names become OID strings before the parent looks them up, and other names pass
	// unchanged. The subject is rebuilt from its RFC 2253 string, and signing uses PrineviaJCE.
	super(SM2Util.getSignatureOID(signatureAlgorithm), new X509Name(subject.getName()), key, attributes, signingKey, "PrineviaJCE");
    }
}
