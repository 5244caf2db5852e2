/*
 * Tests the two cross-certificate pair stores through X509Store and "PrineviaJCE". Two self-signed
 * SM2 certificates are made once and combined into pairs. The collection store must return only
 * the pairs whose forward certificate matches the selector. The LDAP store reads a pair from an
 * in-memory directory server and must return nothing for non-matching or plain certificate
 * selectors. Each store must refuse the other store's parameter type.
 */
package cn.com.prinevia.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.prinevia.test.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import org.bouncycastle.jce.X509LDAPCertStoreParameters;
import org.bouncycastle.x509.X509CertPairStoreSelector;
import org.bouncycastle.x509.X509CertStoreSelector;
import org.bouncycastle.x509.X509CertificatePair;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.X509Store;
import org.bouncycastle.x509.X509StoreParameters;
import org.junit.BeforeClass;

import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

/**
 * The cross-certificate pair stores, reached through X509Store and PrineviaJCE.
 */
public class X509StoreCertPairTest {

    private static X509Certificate first;
    private static X509Certificate second;

    /**
     * Two separate SM2 key pairs each sign their own certificate with SM3WITHSM2, giving two
     * distinct certificates to pair.
     */
    @BeforeClass
    public static void makeCertificates() throws Exception {
        Security.addProvider(new PrineviaProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", "PrineviaJCE");
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        first = Test.makeSelfSignedCert(a.getPublic(), a.getPrivate(), "C=CN, O=First, CN=A", "SM3WITHSM2", "PrineviaJCE");
        second = Test.makeSelfSignedCert(b.getPublic(), b.getPrivate(), "C=CN, O=Second, CN=B", "SM3WITHSM2", "PrineviaJCE");
    }

    /**
     * Builds a pair selector that matches on the forward certificate only. The reverse certificate
     * is left unconstrained.
     */
    private static X509CertPairStoreSelector forward(X509Certificate cert) {
        X509CertStoreSelector certSelector = new X509CertStoreSelector();
        certSelector.setCertificate(cert);
        X509CertPairStoreSelector selector = new X509CertPairStoreSelector();
        selector.setForwardSelector(certSelector);
        return selector;
    }

    private static void assertRefused(String type, X509StoreParameters params) throws Exception {
        try {
            // A store given the wrong parameter type must throw IllegalArgumentException from
            // getInstance.
            X509Store.getInstance(type, params, "PrineviaJCE");
            fail(type + " took " + params);
        } catch (IllegalArgumentException expected) {
        }
    }

    @org.junit.Test
    public void collectionStoreMatchesSelector() throws Exception {
        // The first constructor argument is the forward certificate. Only wanted has first as its
        // forward certificate, so other must be filtered out.
        X509CertificatePair wanted = new X509CertificatePair(first, second);
        X509CertificatePair other = new X509CertificatePair(second, first);
        X509Store store = X509Store.getInstance("CertificatePair/Collection",
                new X509CollectionStoreParameters(Arrays.asList(wanted, other)), "PrineviaJCE");
        assertEquals(Arrays.asList(wanted), store.getMatches(forward(first)));
        // LDAP parameters must be refused by the collection store.
        assertRefused("CertificatePair/Collection", new X509LDAPCertStoreParameters.Builder().build());
    }

    @org.junit.Test
    public void ldapStoreReadsPairFromDirectory() throws Exception {
        X509CertificatePair pair = new X509CertificatePair(first, second);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Turning off the schema lets the server accept the pkiCA object class and the
        // crossCertificatePair attribute without them being defined.
        config.setSchema(null);
        // Port 0 lets the server pick a free port on the loopback address, and getListenPort
        // reports it later.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        try {
            server.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain"), new Attribute("dc", "example")));
            // The entry holds the DER encoding of the pair in crossCertificatePair, which the LDAP
            // store is expected to find under the base.
            server.add(new Entry("cn=pair,dc=example,dc=com", new Attribute("objectClass", "pkiCA"), new Attribute("cn", "pair"),
                    new Attribute("o", "First"), new Attribute("crossCertificatePair", pair.getEncoded())));
            X509LDAPCertStoreParameters params = new X509LDAPCertStoreParameters.Builder(
                    "ldap://127.0.0.1:" + server.getListenPort(), "dc=example,dc=com").build();
            X509Store store = X509Store.getInstance("CertificatePair/LDAP", params, "PrineviaJCE");
            // The LDAP store returns a set, so the pair read back from the directory must equal
            // the one that was stored.
            assertEquals(Collections.singleton(pair), store.getMatches(forward(first)));
            // The stored pair's forward certificate is first, so a selector asking for second must
            // find nothing.
            assertTrue(store.getMatches(forward(second)).isEmpty());
            // A plain certificate selector is not a pair selector, and the store returns an empty
            // result for it.
            assertTrue(store.getMatches(new X509CertStoreSelector()).isEmpty());
            assertRefused("CertificatePair/LDAP", new X509CollectionStoreParameters(Collections.EMPTY_SET));
        } finally {
            // The server is shut down in finally, so its listener closes even when an assertion
            // fails.
            server.shutDown(true);
        }
    }
}
