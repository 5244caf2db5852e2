/*
 * Tests RFC 3394 key wrapping. AES is checked against a known wrapped value, and the unwrap must
 * reject a wrapped key with one changed bit. Camellia and SEED are only checked to unwrap what
 * they wrapped.
 */
package cn.com.prinevia.crypto.engines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * RFC 3394 key wrap with AES, Camellia and SEED.
 */
public class WrapEngineTest {

    /**
     * A 16-byte key-encryption key and a 16-byte key to wrap.
     */
    private static final byte[] KEK = Hex.decode("000102030405060708090A0B0C0D0E0F");
    private static final byte[] KEY = Hex.decode("00112233445566778899AABBCCDDEEFF");

    private static byte[] run(Wrapper wrapper, boolean wrap, byte[] in) throws InvalidCipherTextException {
        // Every call initialises the wrapper again, so the same instance can wrap and then unwrap.
        wrapper.init(wrap, new KeyParameter(KEK));
        return wrap ? wrapper.wrap(in, 0, in.length) : wrapper.unwrap(in, 0, in.length);
    }

    @Test
    public void aesMatchesRfc3394AndRejectsChangedWrap() throws Exception {
        byte[] wrapped = run(new AESWrapEngine(), true, KEY);
        // The wrapped output is 24 bytes: the 16-byte key plus the 8-byte integrity block that
        // unwrap checks.
        assertArrayEquals(Hex.decode("1FA68B0A8112B447AEF34BD8FB5A7B829D3E862371D2CFE5"), wrapped);
        assertArrayEquals(KEY, run(new AESWrapEngine(), false, wrapped));
        // Changing one bit of byte 3 must make the integrity check fail, so unwrap throws
        // InvalidCipherTextException instead of returning bytes.
        wrapped[3] ^= 1;
        try {
            run(new AESWrapEngine(), false, wrapped);
            fail("changed wrap accepted");
        } catch (InvalidCipherTextException expected) {
        }
    }

    @Test
    public void camelliaAndSeedWrapAndUnwrap() throws Exception {
        // There are no known answers for these two ciphers, so a round trip on one instance per
        // cipher is the whole check.
        for (Wrapper wrapper : new Wrapper[] { new CamelliaWrapEngine(), new SEEDWrapEngine() }) {
            assertArrayEquals(KEY, run(wrapper, false, run(wrapper, true, KEY)));
        }
    }
}
