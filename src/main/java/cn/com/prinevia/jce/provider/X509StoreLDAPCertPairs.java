/*
 * Looks up cross-certificate pairs in an LDAP directory through LDAPStoreHelper, which is set up
 * once from the LDAP parameters given to engineInit.
 */
package cn.com.prinevia.jce.provider;

import org.bouncycastle.jce.X509LDAPCertStoreParameters;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.StoreException;
import org.bouncycastle.x509.X509CertPairStoreSelector;
import org.bouncycastle.x509.X509StoreParameters;
import org.bouncycastle.x509.X509StoreSpi;
import org.bouncycastle.x509.util.LDAPStoreHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class X509StoreLDAPCertPairs extends X509StoreSpi
{
    private LDAPStoreHelper helper;

    public void engineInit(
        X509StoreParameters params)
    {
        // Only LDAP store parameters are accepted; every later lookup uses the helper built from
        // them, so engineInit must come first.
        if (!(params instanceof X509LDAPCertStoreParameters))
        {
            throw new IllegalArgumentException(
                "Initialization parameters must be an instance of " +
                    X509LDAPCertStoreParameters.class.getName() + ".");
        }
        helper = new LDAPStoreHelper((X509LDAPCertStoreParameters)params);
    }

    public Collection engineGetMatches(
        Selector selector)
        throws StoreException
    {

        // A selector of any other kind gets an empty result without querying the directory.
        if (!(selector instanceof X509CertPairStoreSelector))
        {
            return Collections.EMPTY_SET;
        }

        X509CertPairStoreSelector xselector = (X509CertPairStoreSelector)selector;
        // Results are copied into a HashSet, so duplicate pairs returned by the helper appear only
        // once.
        Set set = new HashSet();
        set.addAll(helper.getCrossCertificatePairs(xselector));

        return set;
    }
}
