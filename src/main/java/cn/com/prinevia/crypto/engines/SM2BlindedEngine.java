/*
 * Encrypts with an SM2 public key and decrypts with an SM2 private key over a prime-field curve
 * fixed by the static constants, using SM3 both to derive the keystream and to compute the
 * integrity hash. init must run first: it stores the key and builds the curve, base point and an
 * EC key pair generator that processBlock later uses. processBlock picks its path from the key's
 * runtime type. Encryption draws an ephemeral k with C1 = [k]G, derives the shared point [k]PB,
 * expands its coordinates through KDF into a keystream that is XORed with the message, hashes
 * x2||M||y2 and DER-encodes the result through SM2Cipher. Decryption parses that structure,
 * recomputes the shared point as [d]C1 and returns the message only if the hash matches.
 */
package cn.com.prinevia.crypto.engines;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import cn.com.prinevia.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.prinevia.crypto.params.SM2PrivateKeyParameters;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import cn.com.prinevia.crypto.params.SwSM2KeyParams;
import cn.com.prinevia.jce.provider.SM2Cipher;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 实现接口AsymmetricBlockCipher，相当于直接继承了AsymmetricBlockCipher。<br> SM2BlindedEngine实现了加密的算法.<br>
 */
public class SM2BlindedEngine implements AsymmetricBlockCipher {
	private static BigInteger ONE = BigInteger.valueOf(1);
	

	/**
	 * Reported by getInputBlockSize and getOutputBlockSize, which swap the two values depending on
	 * direction; processBlock itself does not check input against them.
	 */
	private static final int CIPHER_LENGTH = 232;
	private static final int PLAIN_LENGTH = 136;
	/** Whether we are encrypting, or not */
	private boolean forEncryption;

	/**
	 * Null until init; processBlock uses its runtime type (private or public SM2 parameters) to
	 * choose decryption or encryption.
	 */
	private SwSM2KeyParams key;

	/** random number */
	private SecureRandom random;

	// 系统参数
	private static final BigInteger p = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
	/**
	 * Together with p, the coefficients a and b define the curve y^2 = x^3 + ax + b mod p that
	 * init builds.
	 */
	private static final BigInteger a = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
	private static final BigInteger b = new BigInteger(
			"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
	/**
	 * n is the group order handed to ECDomainParameters, so the generator draws each k in [1,
	 * n-1]; Gx and Gy are the base point coordinates.
	 */
	private static final BigInteger n = new BigInteger(
			"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
	private static final BigInteger Gx = new BigInteger(
			"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
	private static final BigInteger Gy = new BigInteger(
			"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

	/**
	 * These are rebuilt on every init call and stay null before it, so processBlock depends on
	 * init having run.
	 */
	private ECPoint ecc_point_g = null;
	private ECCurve curve = null;
	private ECDomainParameters ecc_bc_spec = null;
	private ECKeyGenerationParameters ecc_ecgenparam = null;
	private ECKeyPairGenerator ecc_key_pair_generator = null;

	/**
	 * initialise the SM2 cipher.
	 * 
	 * @param forEncryption
	 *            true if we are encrypting, false otherwise.
	 * @param param
	 *            the necessary SM2 key parameters.
	 */
	@Override
	public void init(boolean forEncryption, CipherParameters param) {
		// A ParametersWithRandom wrapper is unwrapped; otherwise param must itself be
		// SwSM2KeyParams, or the cast throws ClassCastException.
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;
			this.key = (SwSM2KeyParams) rParam.getParameters();
			this.random = rParam.getRandom();
		} else {
			this.key = (SwSM2KeyParams) param;
			this.random = new SecureRandom();
		}
		this.forEncryption = forEncryption;
		// 初始化SM2加密引擎
		ECFieldElement ecc_gx_fieldelement = new ECFieldElement.Fp(p, Gx);
		ECFieldElement ecc_gy_fieldelement = new ECFieldElement.Fp(p, Gy);

		curve = new ECCurve.Fp(p, a, b);
		ecc_point_g = new ECPoint.Fp(curve, ecc_gx_fieldelement, ecc_gy_fieldelement);

		ecc_bc_spec = new ECDomainParameters(curve, ecc_point_g, n);
		ecc_ecgenparam = new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom());
		ecc_key_pair_generator = new ECKeyPairGenerator();
		// The generator's key pairs supply the ephemeral scalar k and the point [k]G for each
		// encryption attempt.
		ecc_key_pair_generator.init(ecc_ecgenparam);
	}

	/**
	 * return the maximum size for an input block to this engine: the plain
	 * text length on encryption, the cipher text length on decryption.
	 * 
	 * @return the maximum size for an input block.
	 */
	@Override
	public int getInputBlockSize() {
		if (forEncryption) {
			return PLAIN_LENGTH;
		} else {
			return CIPHER_LENGTH;
		}
	}

	/**
	 * return the maximum size for an output block to this engine: the cipher
	 * text length on encryption, the plain text length on decryption.
	 * 
	 * @return the maximum size for an output block.
	 */
	@Override
	public int getOutputBlockSize() {
		if (forEncryption) {
			return CIPHER_LENGTH;
		} else {
			return PLAIN_LENGTH;
		}
	}

	/**
	 * SM2 encryption with a public key, or decryption of a DER encoded SM2
	 * cipher text with a private key. Decryption returns null when the cipher
	 * text does not decode, its point C1 is not on the curve or the hash check
	 * fails.
	 * 
	 * @param in
	 *            the buffer containing the data to process.
	 * @param inOff
	 *            the start offset in the buffer of the data.
	 * @param inLen
	 *            the length of the data to be processed.
	 */
	@Override
	public byte[] processBlock(byte[] in, int inOff, int inLen) {
		if (this.key == null) {
			throw new IllegalStateException("SM2 engine not initialised");
		}
		// The forEncryption flag only affects the block sizes; the operation actually performed
		// depends on the key's type.
		if (this.key instanceof SM2PrivateKeyParameters) {
			BigInteger d = null;
			SM2PrivateKeyParameters kEnc = (SM2PrivateKeyParameters) this.key;

			d = kEnc.getD();

			// 还原C1
			SM2Cipher sm2cipher = null;
			ByteArrayInputStream _bais = new ByteArrayInputStream(in, inOff, inLen);
			try {
				// A failed DER read is reported by returning null, the same result as a failed
				// integrity check.
				ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(_bais).readObject();
				sm2cipher = new SM2Cipher(seq);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			BigInteger x1 = sm2cipher.getX();
			BigInteger y1 = sm2cipher.getY();
			// C1 is rebuilt from the decoded coordinates so that the curve equation can be checked
			// before it is multiplied by d.
			ECPoint C1 = new ECPoint.Fp(curve, new ECFieldElement.Fp(p, x1), new ECFieldElement.Fp(p, y1));
			byte[] c3 = sm2cipher.getHash();
			// C1 须满足曲线方程 y^2 = x^3 + ax + b，否则解密失败
			if (!C1.getY().square().equals(C1.getX().square().add(curve.getA()).multiply(C1.getX()).add(curve.getB()))) {
				return null;
			}

			// 还原plaintext
			ECPoint dbC1 = C1.multiply(d);
			// bxy2 holds x2 then y2, each as exactly 32 big-endian bytes, forming the KDF input
			// and the two ends of the hash input.
			byte bxy2[] = new byte[64];
			byte bx2[] = dbC1.getX().toBigInteger().toByteArray();
			
			int i = 0;
			// toByteArray returns the minimal two's-complement form, so a coordinate below 2^248
			// gives 31 bytes: the loop leaves i = 1 and the copy starts at index 1, so the value
			// is left-padded with one zero byte.
			for (i = 0; i < 32 - bx2.length; i++) {
				bxy2[i] = 0;
			}	

			// A 33-byte result appears when the top bit is set and a 0x00 sign byte is prepended;
			// that byte is skipped. For that length the padding loop bound is -1, so i stays 0.
			if (bx2.length == 33) {
				System.arraycopy(bx2, 1, bxy2, i, 32);
			} else {

				System.arraycopy(bx2, 0, bxy2, i, bx2.length);
			}
			byte by2[] = dbC1.getY().toBigInteger().toByteArray();
			i = 0;
			for (i = 0; i < 32 - by2.length; i++) {
				bxy2[32 + i] = 0;
			}
			if (by2.length == 33) {
				System.arraycopy(by2, 1, bxy2, 32 + i, 32);
			} else {
				System.arraycopy(by2, 0, bxy2, 32 + i, by2.length);
			}
			byte[] c2 = sm2cipher.getCipherText();
			// The keystream length equals the length of C2, so the XOR below covers every
			// ciphertext byte.
			byte[] t = KDF(bxy2, c2.length);

			BigInteger it = new BigInteger(1, t);
			// An all-zero keystream would leave C2 equal to the plaintext, so it is rejected; an
			// empty C2 is allowed because t.length is zero.
			if (t.length > 0 && it.equals(BigInteger.ZERO))
				return null;

			byte M2[] = new byte[t.length];
			for (i = 0; i < t.length; i++) {
				M2[i] = (byte) (c2[i] ^ t[i]);
			}
			// 杂凑数据校验
			byte[] u = new byte[32];
			SM3Digest sm3 = new SM3Digest();

			// The hash order x2 || M || y2 must match the order used when C3 was produced during
			// encryption.
			sm3.update(bxy2, 0, 32);
			sm3.update(M2, 0, M2.length);
			sm3.update(bxy2, 32, 32);
			sm3.doFinal(u, 0);
			boolean f = true;
			for (i = 0; i < 32; i++) {
				if (u[i] != c3[i]) {
					f = false;
					break;
				}
			}
			if (f) {
				return M2;
			} else
				return null;
		} else {
			byte[] result = null;
			BigInteger it;

			// The loop repeats with a fresh k only when the message is non-empty and its keystream
			// comes out all zero.
			do {

				BigInteger k = null;
				ECPoint kp = null;
				// 产生随机数
				AsymmetricCipherKeyPair keypair = ecc_key_pair_generator.generateKeyPair();
				ECPrivateKeyParameters ecpiv = (ECPrivateKeyParameters) keypair.getPrivate();
				ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keypair.getPublic();
				// k,C1是临时变量

				k = ecpiv.getD();
				kp = ecpub.getQ(); // C1=[k]G

				// C1 is built as 0x04 || x || y, 65 bytes, with the same 32-byte padding as above.
				byte[] c1 = new byte[65];
				c1[0] = 0x04;
				byte bx1[] = kp.getX().toBigInteger().toByteArray();

				int i = 0;
				for (i = 0; i < 32 - bx1.length; i++) {
					c1[i + 1] = 0;
				}
				if (bx1.length == 33) {
					System.arraycopy(bx1, 1, c1, i + 1, 32);
				} else {
					System.arraycopy(bx1, 0, c1, i + 1, bx1.length);
				}
				byte[] by1 = kp.getY().toBigInteger().toByteArray();
				i = 0;
				for (i = 0; i < 32 - by1.length; i++) {
					c1[i + 32 + 1] = 0;
				}
				if (by1.length == 33) {
					System.arraycopy(by1, 1, c1, i + 32 + 1, 32);
				} else {
					System.arraycopy(by1, 0, c1, i + 32 + 1, by1.length);
				}

				SM2PublicKeyParameters kEnc = (SM2PublicKeyParameters) this.key;

				ECPoint pb = new ECPoint.Fp(curve, new ECFieldElement.Fp(p, kEnc.getX()),
						new ECFieldElement.Fp(p, kEnc.getY()));

				// S = [k]PB gives the same point the holder of d gets from [d]C1, because PB =
				// [d]G.
				ECPoint kPb = pb.multiply(k); // S=[k]PB
				byte[] bxy2 = new byte[64];

				byte bx2[] = kPb.getX().toBigInteger().toByteArray();
				i = 0;
				for (i = 0; i < 32 - bx2.length; i++) {
					bxy2[i] = 0;
				}
				if (bx2.length == 33) {
					System.arraycopy(bx2, 1, bxy2, i, 32);
				} else {
					System.arraycopy(bx2, 0, bxy2, i, bx2.length);
				}

				byte[] by2 = kPb.getY().toBigInteger().toByteArray();
				i = 0;
				for (i = 0; i < 32 - by2.length; i++) {
					bxy2[32 + i] = 0;
				}
				if (by2.length == 33) {
					System.arraycopy(by2, 1, bxy2, 32 + i, 32);
				} else {
					System.arraycopy(by2, 0, bxy2, 32 + i, by2.length);
				}

				byte[] t = KDF(bxy2, inLen);

				it = new BigInteger(1, t);

				// 得到c2
				byte c2[] = new byte[t.length];
				for (i = 0; i < t.length; i++) {
					// The input must supply inLen bytes from inOff, since t has exactly inLen
					// bytes.
					c2[i] = (byte) (t[i] ^ in[inOff + i]);
				}

				// 生成Hash数据
				byte[] c3 = new byte[32];
				SM3Digest sm3 = new SM3Digest();

				sm3.update(bxy2, 0, 32);
				sm3.update(in, inOff, inLen);
				sm3.update(bxy2, 32, 32);
				sm3.doFinal(c3, 0);

				// 集合最终结果
				result = new byte[c1.length + c2.length + c3.length];
				// The raw layout is C1 || C3 || C2.
				System.arraycopy(c1, 0, result, 0, c1.length);
				System.arraycopy(c3, 0, result, c1.length, c3.length);
				System.arraycopy(c2, 0, result, c1.length + c3.length, c2.length);

				// The DER encoding normally replaces the raw bytes; if getEncoded throws
				// IOException, the concatenation built above is returned instead.
				SM2Cipher sm2cipher = new SM2Cipher(kp.getX().toBigInteger(), kp.getY().toBigInteger(), c3, c2);
				try {
					result = sm2cipher.getEncoded();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} while (inLen > 0 && it.equals(BigInteger.ZERO));

			return result;
		}
	}

	/**
	 * @param num
	 *            待转换的整数
	 * @return 大端序的4字节数组
	 */
	public static byte[] int2Bytes(int num) {
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < 4; ++ix) {
			// Fills big-endian: ix = 0 takes bits 24 to 31. For example, 258 becomes {0, 0, 1, 2}.
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((num >> offset) & 0xff);
		}
		return byteNum;
	}

	/**
	 * @param parameter1
	 *            待异或的第一个byte数组
	 * @param parameter2
	 *            待异或的第二个byte数组
	 * @return 异或后的byte数组
	 */
	public byte[] ByteXOR(byte[] parameter1, byte[] parameter2) {
		byte[] ByteXOR = new byte[parameter1.length];
		// When the lengths differ, a message is printed and null is returned instead of the array.
		if (parameter1.length != parameter2.length) {
			System.out.println("不能进行模二加！");
			return null;
		}

		for (int i = 0; i < parameter1.length; i++) { // 一一异或
			ByteXOR[i] = (byte) (parameter1[i] ^ parameter2[i]);
		}

		return ByteXOR;
	}

	/**
	 * @param buff
	 *            byte数组
	 * @param klen
	 *            生成密钥的长度
	 * @return
	 */
	public byte[] KDF(byte[] buff, int klen) {
		int mdLen = 32; // mdLen=32(mdLen = hlen = 32);

		// This is the number of 32-byte SM3 blocks, rounded up. For klen = 40, k = 2, rbuf has 64
		// bytes and only the first 40 are kept; klen = 0 gives an empty array.
		int k = (klen % mdLen == 0) ? (klen / mdLen) : (klen / mdLen + 1);
		byte[] rbuf = new byte[k * mdLen];
		byte[] retbuf = new byte[klen];

		int ct = 1;
		for (int i = 0; i < k; i++) {
			byte[] md = new byte[mdLen];
			SM3Digest sm3 = new SM3Digest();
			byte[] ctB = new byte[4];
			// The counter starts at 1 and is appended as 4 big-endian bytes after buff, so block i
			// hashes buff || (i + 1).
			ctB[3] = (byte) (ct & 0xFF);
			ctB[2] = (byte) ((ct >> 8) & 0xFF);
			ctB[1] = (byte) ((ct >> 16) & 0xFF);
			ctB[0] = (byte) (ct >>> 24);

			sm3.update(buff, 0, buff.length);
			sm3.update(ctB, 0, 4);
			sm3.doFinal(md, 0);
			System.arraycopy(md, 0, rbuf, i * mdLen, mdLen);
			ct++;
		}
		System.arraycopy(rbuf, 0, retbuf, 0, klen);

		return retbuf;

	}

	/**
	 * 字节数组转换成Hex String形式 (Big Endian)
	 */
	public static String Bytes2HexString(byte[] b) {
		String hexs = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				// Each byte is padded to two digits; for example, {0x0A, 0xFF} becomes "0AFF".
				hex = '0' + hex;
			}
			hexs += hex.toUpperCase();
		}

		return hexs;
	}

}
