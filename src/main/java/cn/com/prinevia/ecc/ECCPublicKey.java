package cn.com.prinevia.ecc;

import java.security.PublicKey;

/**
 * ECC 公钥。
 */
public interface ECCPublicKey extends PublicKey {
}
