/*
 * Holds an SM2 public key as the 65-byte uncompressed point encoding and converts between that
 * encoding and a JCA ECPoint. A key can come from a DER bit string or from a point, and getQ reads
 * the coordinates back from their fixed offsets.
 */
package cn.com.prinevia.asn1.pkcs;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x9.X9IntegerConverter;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * SM2 公钥，未压缩的点 04 || X || Y，X 与 Y 各32字节。
 */
public class SM2PublicKeyStructure {

    private byte[] publicKey;

    public SM2PublicKeyStructure(DERBitString publicKey) {
	// The bit string's bytes are kept as they are, and getQ later reads them at offsets 1 to 64.
	this.publicKey = publicKey.getBytes();
    }

    public SM2PublicKeyStructure(ECPoint q) {
	X9IntegerConverter converter = new X9IntegerConverter();
	publicKey = new byte[65];
	publicKey[0] = 0x04;
	// integerToBytes left-pads each coordinate to 32 bytes, so an X of 0x05 is written as 31 zero
	// bytes and then 05 at offsets 1 to 32.
	System.arraycopy(converter.integerToBytes(q.getAffineX(), 32), 0, publicKey, 1, 32);
	System.arraycopy(converter.integerToBytes(q.getAffineY(), 32), 0, publicKey, 33, 32);
    }

    public ECPoint getQ() {
	byte[] x = new byte[32];
	byte[] y = new byte[32];
	System.arraycopy(publicKey, 1, x, 0, 32);
	System.arraycopy(publicKey, 33, y, 0, 32);
	// Byte 0 is skipped, and signum 1 keeps a coordinate whose top bit is set from turning
	// negative.
	return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    public byte[] getPublicKey() {
	return publicKey;
    }
}
