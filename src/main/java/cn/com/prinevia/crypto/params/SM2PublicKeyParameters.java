/*
 * Holds the affine coordinates (x, y) of an SM2 public point as a public key parameter. Neither
 * coordinate is checked against the curve.
 */
package cn.com.prinevia.crypto.params;

import java.math.BigInteger;

/**
 * SM2 公钥参数，公钥点的仿射坐标 (x, y)。
 */
public class SM2PublicKeyParameters extends SwSM2KeyParams {

    private BigInteger x;
    private BigInteger y;

    public SM2PublicKeyParameters(BigInteger x, BigInteger y) {
	super(false);
	this.x = x;
	this.y = y;
    }

    public BigInteger getX() {
	return x;
    }

    public BigInteger getY() {
	return y;
    }
}
