/*
 * Holds an SM2 private value d as a private asymmetric key parameter. No range check is made on d.
 */
package cn.com.prinevia.crypto.params;

import java.math.BigInteger;

/**
 * SM2 私钥参数 d。
 */
public class SM2PrivateKeyParameters extends SwSM2KeyParams {

    private BigInteger d;

    public SM2PrivateKeyParameters(BigInteger d) {
	super(true);
	this.d = d;
    }

    public BigInteger getD() {
	return d;
    }
}
