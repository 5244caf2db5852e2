package cn.com.prinevia.crypto.engines;

/**
 * an implementation of the SEED key wrapper based on RFC 3394.
 */
public class SEEDWrapEngine
    extends RFC3394WrapEngine
{
    public SEEDWrapEngine()
    {
        super(new SEEDEngine());
    }
}
