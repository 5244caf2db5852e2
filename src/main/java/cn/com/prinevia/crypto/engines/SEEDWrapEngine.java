package cn.com.prinevia.crypto.engines;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.engines.RFC3394WrapEngine;

/**
 * an implementation of the SEED key wrapper based on RFC 3394.
 */
public class SEEDWrapEngine
    extends RFC3394WrapEngine
{
    /**
     * Binds the RFC 3394 wrap algorithm to a new SEED cipher.
     */
    public SEEDWrapEngine()
    {
        super(new SEEDEngine());
    }
}
