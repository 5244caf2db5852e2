package cn.com.prinevia.crypto.engines;

import org.bouncycastle.crypto.engines.CamelliaEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;

/**
 * an implementation of the Camellia key wrapper based on RFC 3394.
 */
public class CamelliaWrapEngine
        extends RFC3394WrapEngine {
    /**
     * Binds the RFC 3394 wrap algorithm to a new Camellia cipher.
     */
    public CamelliaWrapEngine() {
        super(new CamelliaEngine());
    }
}
