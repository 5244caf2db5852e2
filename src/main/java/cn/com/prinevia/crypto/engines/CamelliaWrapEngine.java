package cn.com.prinevia.crypto.engines;

/**
 * an implementation of the Camellia key wrapper based on RFC 3394.
 */
public class CamelliaWrapEngine
        extends RFC3394WrapEngine {
    public CamelliaWrapEngine() {
        super(new CamelliaEngine());
    }
}
