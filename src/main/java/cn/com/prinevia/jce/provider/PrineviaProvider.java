/*
 * Registers the "PrineviaJCE" provider. It maps SM2 key pair generation and key factory, the two
 * SM2 signature names with their OIDs as aliases, and the collection and LDAP cross-certificate
 * pair stores to classes in this package.
 */
package cn.com.prinevia.jce.provider;

import cn.com.prinevia.asn1.pkcs.GBObjectIdentifiers;

import java.security.Provider;

/**
 * The "PrineviaJCE" provider: SM2 keys and signatures, and the cross-certificate pair stores.
 */
public final class PrineviaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public PrineviaProvider() {
	// The tests and the PKCS#10 request class look up the provider by the name "PrineviaJCE", so
	// the name must stay the same.
	super("PrineviaJCE", 1.0, "Prinevia SM2/SM3 provider");

	put("KeyPairGenerator.SM2", "cn.com.prinevia.jce.provider.JDKSM2KeyPairGenerator");
	put("KeyFactory.SM2", "cn.com.prinevia.jce.provider.JDKSM2KeyFactory");

	// The $ in these names refers to nested classes of JDKSM2Signature.
	put("Signature.SM3WITHSM2", "cn.com.prinevia.jce.provider.JDKSM2Signature$SM3WithSM2Encryption");
	put("Signature.SHA1WITHSM2", "cn.com.prinevia.jce.provider.JDKSM2Signature$SHA1WithSM2Encryption");
	// These aliases let callers ask for a signature by OID, for example "1.2.156.10197.1.501",
	// which resolves to SM3WITHSM2.
	put("Alg.Alias.Signature." + GBObjectIdentifiers.sm3WithSM2.getId(), "SM3WITHSM2");
	put("Alg.Alias.Signature." + GBObjectIdentifiers.sha1WithSM2.getId(), "SHA1WITHSM2");

	// The tests reach these stores as "CertificatePair/Collection" and "CertificatePair/LDAP".
	put("X509Store.CERTIFICATEPAIR/COLLECTION", "cn.com.prinevia.jce.provider.X509StoreCertPairCollection");
	put("X509Store.CERTIFICATEPAIR/LDAP", "cn.com.prinevia.jce.provider.X509StoreLDAPCertPairs");
    }
}
