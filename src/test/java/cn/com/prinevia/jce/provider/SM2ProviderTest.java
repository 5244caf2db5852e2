/*
 * Tests the provider end to end through the JCA. The key pair generator, the key factory and the
 * two SM2 signature names are all obtained from "PrineviaJCE". One key pair is generated for the
 * whole class. Signatures must verify, and must fail when the message or the signature changes. An
 * SM3WITHSM2 signature from OpenSSL must verify under the matching public point. Keys of other
 * algorithms must be refused. Keys must survive encoding and decoding through the key factory,
 * including a private key that carries no public point.
 */
package cn.com.prinevia.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.prinevia.crypto.engines.SM2SignEngine;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.X509EncodedKeySpec;

/**
 * SM2 keys, key factory and signatures through the PrineviaJCE provider.
 */
public class SM2ProviderTest {

    /**
     * These are the same public point used in SM2CryptoTest. OPENSSL_SIGNATURE was made with its
     * private key.
     */
    private static final BigInteger X = new BigInteger("c51445101af0dffd6650e681ca665728a9be0a4514b492a02c2095c8efd2415e", 16);
    private static final BigInteger Y = new BigInteger("f6497590226e8998e78697e68be0ef4a3838e909916d7da20b38b434f37f33fe", 16);
    private static final byte[] MESSAGE = "message digest".getBytes();
    /** SM3withSM2 signature of MESSAGE by OpenSSL 3, ID 1234567812345678 */
    private static final byte[] OPENSSL_SIGNATURE = Hex.decode("3046022100f37acec15cc0f498b12185ee25244b7e10a83e918200ae889cbfa4778a4f47ec"
            + "022100e9dd88084f4d006dea77d9032477a98f4c4f012d74da3c8e73adeca6d2c28da0");

    /**
     * The SM2 curve as a JCA spec, with cofactor 1. The key factory needs it for ECPublicKeySpec
     * and ECPrivateKeySpec.
     */
    private static final ECParameterSpec SM2_CURVE = new ECParameterSpec(new EllipticCurve(new ECFieldFp(SM2SignEngine.p),
            SM2SignEngine.a, SM2SignEngine.b), new ECPoint(SM2SignEngine.Gx, SM2SignEngine.Gy), SM2SignEngine.n, 1);

    private static KeyPair pair;

    @BeforeClass
    public static void generate() throws Exception {
        // The provider must be registered before getInstance can find "PrineviaJCE". A null random
        // makes the generator use its own SecureRandom.
        Security.addProvider(new PrineviaProvider());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", "PrineviaJCE");
        kpg.initialize(256, null);
        pair = kpg.generateKeyPair();
    }

    private static byte[] sign(String algorithm, PrivateKey key, byte[] message) throws Exception {
        // Each call gets a new Signature object, so no state carries over between signing and
        // verifying.
        Signature sig = Signature.getInstance(algorithm, "PrineviaJCE");
        sig.initSign(key);
        sig.update(message);
        return sig.sign();
    }

    private static boolean verify(String algorithm, PublicKey key, byte[] message, byte[] signature) throws Exception {
        Signature sig = Signature.getInstance(algorithm, "PrineviaJCE");
        sig.initVerify(key);
        sig.update(message);
        return sig.verify(signature);
    }

    @Test
    public void signaturesVerifyAndRejectChanges() throws Exception {
        // The OID form reaches SM3WITHSM2 through the provider's alias.
        for (String algorithm : new String[] { "SM3WITHSM2", "SHA1WITHSM2", "1.2.156.10197.1.501" }) {
            byte[] signature = sign(algorithm, pair.getPrivate(), MESSAGE);
            assertTrue(algorithm, verify(algorithm, pair.getPublic(), MESSAGE, signature));
            // A message differing only in its last letter's case must fail.
            assertFalse(algorithm, verify(algorithm, pair.getPublic(), "message digesT".getBytes(), signature));
            // Flipping one bit of the last signature byte changes s, so verification must fail.
            signature[signature.length - 1] ^= 1;
            assertFalse(algorithm, verify(algorithm, pair.getPublic(), MESSAGE, signature));
        }
    }

    @Test
    public void sm3WithSM2MatchesOpenSSL() throws Exception {
        // The public key is built from the raw point and the curve spec, not from an encoding.
        PublicKey key = KeyFactory.getInstance("SM2", "PrineviaJCE").generatePublic(new ECPublicKeySpec(new ECPoint(X, Y), SM2_CURVE));
        assertTrue(verify("SM3WITHSM2", key, MESSAGE, OPENSSL_SIGNATURE));
        // The class key pair is unrelated to OpenSSL's key, so the same signature must not verify
        // under it.
        assertFalse(verify("SM3WITHSM2", pair.getPublic(), MESSAGE, OPENSSL_SIGNATURE));
    }

    @Test
    public void refusesOtherKeysAndPrivateKeyWithoutPoint() throws Exception {
        // These EC and RSA keys come from other providers' generators. Both SM2 signature entry
        // points must refuse them with InvalidKeyException.
        KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature sig = Signature.getInstance("SM3WITHSM2", "PrineviaJCE");
        for (Key key : new Key[] { ec.getPrivate(), ec.getPublic(), rsa.getPrivate(), rsa.getPublic() }) {
            try {
                if (key instanceof PrivateKey) {
                    sig.initSign((PrivateKey) key);
                } else {
                    sig.initVerify((PublicKey) key);
                }
                fail("accepted " + key.getAlgorithm());
            } catch (InvalidKeyException expected) {
            }
        }
        // This private key has the same S as the generated one but no public point, because it is
        // built from a spec.
        PrivateKey withoutPoint = new JCESM2PrivateKey(new ECPrivateKeySpec(((JCESM2PrivateKey) pair.getPrivate()).getS(), SM2_CURVE));
        try {
            // SM3WITHSM2 must refuse a private key without a public point.
            sig.initSign(withoutPoint);
            fail("accepted a private key without its public point");
        } catch (InvalidKeyException expected) {
        }
        // SHA1WITHSM2 still signs with that key, and the result verifies under the original public
        // key, which shows S alone is enough for that signature.
        byte[] signature = sign("SHA1WITHSM2", withoutPoint, MESSAGE);
        assertTrue(verify("SHA1WITHSM2", pair.getPublic(), MESSAGE, signature));
    }

    @Test
    public void keysEncodeAndReadBack() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("SM2", "PrineviaJCE");
        JCESM2PrivateKey priv = (JCESM2PrivateKey) pair.getPrivate();
        // A PKCS#8 round trip must keep S and the public point X and Y.
        JCESM2PrivateKey readPriv = (JCESM2PrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(priv, readPriv);
        assertEquals(priv.getX(), readPriv.getX());
        assertEquals(priv.getY(), readPriv.getY());
        // getD is S as a 32-byte unsigned big-endian array.
        assertEquals(priv.getS(), new BigInteger(1, priv.getD()));
        assertEquals(32, priv.getD().length);
        PublicKey readPub = kf.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        // Equality and hashCode must agree for a public key read back from its X.509 encoding.
        assertEquals(pair.getPublic(), readPub);
        assertEquals(pair.getPublic().hashCode(), readPub.hashCode());

        // A private key of 10 without a point must encode and decode back to S equal to 10, with X
        // still null.
        JCESM2PrivateKey noPoint = new JCESM2PrivateKey(new ECPrivateKeySpec(BigInteger.TEN, SM2_CURVE));
        JCESM2PrivateKey readNoPoint = (JCESM2PrivateKey) kf.generatePrivate(new PKCS8EncodedKeySpec(noPoint.getEncoded()));
        assertEquals(BigInteger.TEN, readNoPoint.getS());
        assertNull(readNoPoint.getX());
    }
}
