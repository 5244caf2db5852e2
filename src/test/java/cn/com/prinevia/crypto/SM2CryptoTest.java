/*
 * Checks SM3 against known digests, and checks the SM2 engine through a round trip and through a
 * ciphertext made by OpenSSL. The key is the private value D with its public point (X, Y).
 * Decryption with the wrong key, or of a ciphertext with one changed byte, must return null rather
 * than throw.
 */
package cn.com.prinevia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.prinevia.crypto.digests.SM3Digest;
import cn.com.prinevia.crypto.engines.SM2BlindedEngine;
import cn.com.prinevia.crypto.params.SM2PrivateKeyParameters;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.math.BigInteger;

/**
 * SM3 (GB/T 32905) and SM2 encryption, with vectors made by OpenSSL 3.
 */
public class SM2CryptoTest {

    /**
     * D is the private value, and (X, Y) is the public point that OPENSSL_CIPHER was encrypted to.
     */
    static final BigInteger D = new BigInteger("d96d4e9d2a40974b1b17ccc61bc3f7b90d11290d815ff103a4c45c3b120f8e04", 16);
    static final BigInteger X = new BigInteger("c51445101af0dffd6650e681ca665728a9be0a4514b492a02c2095c8efd2415e", 16);
    static final BigInteger Y = new BigInteger("f6497590226e8998e78697e68be0ef4a3838e909916d7da20b38b434f37f33fe", 16);

    /** "encryption standard" encrypted by OpenSSL to the key above */
    static final byte[] OPENSSL_CIPHER = Hex.decode("307c022100dc0fd5e2f9c9d760d0f31bed65b905eba41e45decb8fa6ff11b50b4eedd730b0"
            + "02204f75651d188b764a2bfcbacda6f6f5ea9b83597bf9f80b4546530ee4cec84c6f04203d7f7f12700a9d246659a0d25258e743a7"
            + "d48174fd60c767a70c17a2dbd71d4b041392cfc90adb7fdfecc720e4305a3caf65433184");

    private static byte[] sm3(byte[] data) {
        // A fresh digest is made for each call, so no Z prefix and no earlier input can leak into
        // the result.
        SM3Digest digest = new SM3Digest();
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    public void sm3KnownAnswers() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                new String(Hex.encode(sm3("abc".getBytes()))));
        StringBuilder abcd = new StringBuilder();
        // Sixteen copies of "abcd" make 64 bytes, exactly one block. The padding and the length
        // then go into a second block.
        for (int i = 0; i < 16; i++) {
            abcd.append("abcd");
        }
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
                new String(Hex.encode(sm3(abcd.toString().getBytes()))));
    }

    private static byte[] process(boolean forEncryption, CipherParameters key, byte[] in) {
        // A new engine is made and initialised for each call, with true meaning encrypt under the
        // public key and false meaning decrypt under the private key.
        SM2BlindedEngine engine = new SM2BlindedEngine();
        engine.init(forEncryption, key);
        return engine.processBlock(in, 0, in.length);
    }

    @Test(timeout = 60000)
    public void encryptsAndDecrypts() {
        byte[] plain = "encryption standard".getBytes();
        // Encryption is expected to be randomised, so the test compares plaintexts after
        // decryption and never the ciphertexts themselves.
        byte[] cipher = process(true, new SM2PublicKeyParameters(X, Y), plain);
        assertArrayEquals(plain, process(false, new SM2PrivateKeyParameters(D), cipher));
        // An empty plaintext must also round-trip and come back as an empty array, not null.
        byte[] empty = process(true, new SM2PublicKeyParameters(X, Y), new byte[0]);
        assertArrayEquals(new byte[0], process(false, new SM2PrivateKeyParameters(D), empty));
        // The ciphertext from OpenSSL must decrypt to the same plaintext, which ties the engine's
        // format to OpenSSL's.
        assertArrayEquals(plain, process(false, new SM2PrivateKeyParameters(D), OPENSSL_CIPHER));
    }

    @Test
    public void wrongKeyOrChangedCipherTextGivesNull() {
        // D plus one is a different private key, so decryption must fail and return null.
        assertNull(process(false, new SM2PrivateKeyParameters(D.add(BigInteger.ONE)), OPENSSL_CIPHER));
        byte[] changed = OPENSSL_CIPHER.clone();
        // Flipping the lowest bit of the last ciphertext byte must also make decryption return
        // null.
        changed[changed.length - 1] ^= 1;
        assertNull(process(false, new SM2PrivateKeyParameters(D), changed));
    }
}
