/*
 * Holds an SM2 signature as the pair (r, s) and encodes it as a DER SEQUENCE of two INTEGERs. It
 * can be built from the two numbers or parsed from a SEQUENCE, and toASN1Object writes them back
 * in the same order.
 */
package cn.com.prinevia.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;

/**
 * SM2 签名值 SEQUENCE { r INTEGER, s INTEGER }。
 */
public class SM2SignStructure extends ASN1Encodable {

    private DERInteger r;
    private DERInteger s;

    public SM2SignStructure(BigInteger r, BigInteger s) {
	this.r = new DERInteger(r);
	this.s = new DERInteger(s);
    }

    public SM2SignStructure(ASN1Sequence seq) {
	// Only elements 0 and 1 are read, in that order. Any further elements are ignored.
	r = DERInteger.getInstance(seq.getObjectAt(0));
	s = DERInteger.getInstance(seq.getObjectAt(1));
    }

    public BigInteger getR() {
	return r.getValue();
    }

    public BigInteger getS() {
	return s.getValue();
    }

    public DERObject toASN1Object() {
	ASN1EncodableVector v = new ASN1EncodableVector();
	// r is added before s to match the order that the parsing constructor expects.
	v.add(r);
	v.add(s);
	return new DERSequence(v);
    }
}
