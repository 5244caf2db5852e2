package cn.com.prinevia.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * SM2 的对象标识符 (GM/T 0006)。
 */
public interface GBObjectIdentifiers {
    /** SM2 椭圆曲线 */
    static final ASN1ObjectIdentifier sm2 = new ASN1ObjectIdentifier("1.2.156.10197.1.301");

    /** SM3 with SM2 签名 */
    static final ASN1ObjectIdentifier sm3WithSM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

    /** SHA1 with SM2 签名 */
    static final ASN1ObjectIdentifier sha1WithSM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.502");
}
