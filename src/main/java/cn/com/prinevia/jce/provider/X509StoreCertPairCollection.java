package cn.com.prinevia.jce.provider;

import cn.com.prinevia.util.CollectionStore;
import cn.com.prinevia.util.Selector;
import cn.com.prinevia.x509.X509CollectionStoreParameters;
import cn.com.prinevia.x509.X509StoreParameters;
import cn.com.prinevia.x509.X509StoreSpi;

import java.util.Collection;

/**
 * Store over a caller-given collection; engineInit must run before engineGetMatches.
 */
public class X509StoreCertPairCollection extends X509StoreSpi
{
    private CollectionStore _store;

    public void engineInit(
        X509StoreParameters parameters)
    {
        // Only collection parameters are accepted; anything else, including null, throws.
        if (!(parameters instanceof X509CollectionStoreParameters))
        {
            throw new IllegalArgumentException(
                    "Initialization parameters must be an instance of "
                            + X509CollectionStoreParameters.class.getName() + ".");
        }
        _store = new CollectionStore(
                ((X509CollectionStoreParameters)parameters).getCollection());
    }

    public Collection engineGetMatches(
        Selector selector)
    {
        return _store.getMatches(selector);
    }
}
