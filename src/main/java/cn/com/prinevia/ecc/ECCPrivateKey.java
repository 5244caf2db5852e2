package cn.com.prinevia.ecc;

import java.security.PrivateKey;

/**
 * ECC 私钥。
 */
public interface ECCPrivateKey extends PrivateKey {

    /**
     * @return 私钥值，32字节
     */
    byte[] getD();
}
