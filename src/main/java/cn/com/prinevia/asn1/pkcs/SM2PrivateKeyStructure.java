/*
 * Holds an SM2 private key in the EC private key SEQUENCE. It adds nothing to BouncyCastle's
 * ECPrivateKeyStructure: one constructor parses an existing SEQUENCE, and the other builds one
 * from the private value, the public point bits and the curve parameters.
 */
package cn.com.prinevia.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;

import java.math.BigInteger;

/**
 * SM2 私钥结构，即 RFC 5915 的 ECPrivateKey SEQUENCE。
 */
public class SM2PrivateKeyStructure extends ECPrivateKeyStructure {

    public SM2PrivateKeyStructure(ASN1Sequence seq) {
	super(seq);
    }

    public SM2PrivateKeyStructure(BigInteger key, DERBitString publicKey, ASN1Encodable parameters) {
	super(key, publicKey, parameters);
    }
}
