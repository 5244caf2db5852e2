/*
 * Represents an SM2 ciphertext as an ASN.1 SEQUENCE of two INTEGERs x and y, an OCTET STRING hash
 * and an OCTET STRING ciphertext, in that order. The sequence constructor reads the four elements
 * in the same order toASN1Object writes them, so changing either order breaks round-tripping.
 */
package cn.com.prinevia.jce.provider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.util.Enumeration;

public class SM2Cipher extends ASN1Encodable {

    DERInteger x;
    DERInteger y;
    DEROctetString hash;
    DEROctetString cipherText;

    /**
     * Expects at least four elements: a shorter sequence makes nextElement throw, and any extra
     * elements are ignored.
     */
    public SM2Cipher(ASN1Sequence seq) {
	Enumeration e = seq.getObjects();

	x = DERInteger.getInstance(e.nextElement());
	y = DERInteger.getInstance(e.nextElement());
	hash = (DEROctetString) DEROctetString.getInstance(e.nextElement());
	cipherText = (DEROctetString) DEROctetString.getInstance(e.nextElement());

    }

    public SM2Cipher(BigInteger x, BigInteger y, byte[] hash, byte[] cipherText) {
	this.x = new DERInteger(x);
	this.y = new DERInteger(y);
	this.hash = new DEROctetString(hash);
	this.cipherText = new DEROctetString(cipherText);
    }

    public DERObject toASN1Object() {

	ASN1EncodableVector v = new ASN1EncodableVector();

	v.add(x);
	v.add(y);
	v.add(hash);
	v.add(cipherText);

	return new DERSequence(v);
    }

    /**
     * The integer's magnitude is returned as non-negative even if its encoding has the sign bit
     * set.
     */
    public BigInteger getX() {
	return x.getPositiveValue();
    }

    public BigInteger getY() {
	return y.getPositiveValue();
    }

    public byte[] getHash() {
	try {
	    return hash.getOctets();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    public byte[] getCipherText() {
	try {
	    return cipherText.getOctets();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

}
