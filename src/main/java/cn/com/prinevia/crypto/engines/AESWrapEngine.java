package cn.com.prinevia.crypto.engines;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;

/**
 * an implementation of the AES KeyWrapper from the NIST Key Wrap Specification
 * as described in RFC 3394.
 */
public class AESWrapEngine
        extends RFC3394WrapEngine {
    /**
     * Binds the RFC 3394 wrap algorithm to a new AES block cipher.
     */
    public AESWrapEngine() {
        super(new AESEngine());
    }
}
