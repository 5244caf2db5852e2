/*
 * Base of both SM2 key parameter classes. It passes the private flag to BouncyCastle and reports a
 * size of 256 bits.
 */
package cn.com.prinevia.crypto.params;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * SM2 密钥参数的基类，密钥长度256位。
 */
public class SwSM2KeyParams extends AsymmetricKeyParameter {

    public SwSM2KeyParams(boolean isPrivate) {
	super(isPrivate);
    }

    /**
     * The size is fixed at 256 and does not depend on the key's value.
     */
    public int getBits() {
	return 256;
    }
}
