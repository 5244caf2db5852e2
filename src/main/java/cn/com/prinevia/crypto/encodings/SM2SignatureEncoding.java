package cn.com.prinevia.crypto.encodings;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.prinevia.crypto.engines.SM2SignEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.security.SecureRandom;

/**
 * SM2签名编码，签名与验签经由此类交给SM2SignEngine处理
 */
public class SM2SignatureEncoding {

	/** The underlying cipher */
	private SM2SignEngine engine;

	/** Whether we are encrypting, or not - signature use */
	private boolean forEncryption;

	/** Whether our key is private, or not */
	private boolean forPrivateKey;

	/** random number */
	private SecureRandom random;

	/** block length of the data to sign */
	public static final int MAX_BLOCK_LENGTH = 32;

	/**
	 * 基类构造
	 * 
	 * @param cipher
	 */
	public SM2SignatureEncoding(SM2SignEngine cipher) {
		this.engine = cipher;
	}

	/**
	 * 获得基类加密操作
	 * 
	 * @return
	 */
	public SM2SignEngine getUnderlyingCipher() {
		return engine;
	}

	/**
	 * initialise the SM2 signer.
	 * 
	 * @param forEncryption
	 *            true if we are signing, false otherwise.
	 * @param param
	 *            the necessary SM2 key parameters.
	 */
	public void init(boolean forEncryption, CipherParameters param) {
		// The key is unwrapped only to record whether it is private. The engine still receives the
		// original param, random wrapper included.
		AsymmetricKeyParameter kParam = null;
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;
			this.random = rParam.getRandom();
			kParam = (AsymmetricKeyParameter) rParam.getParameters();
		} else {
			this.random = new SecureRandom();
			kParam = (AsymmetricKeyParameter) param;
		}
		this.engine.init(forEncryption, param);
		this.forPrivateKey = kParam.isPrivate();

		this.forEncryption = forEncryption;
	}

	/**
	 * return the input block size of the underlying engine.
	 *
	 * @return the maximum size for a block of data.
	 */
	public int getInputBlockSize() {
		return engine.getInputBlockSize();
	}

	/**
	 * return the output block size of the underlying engine.
	 *
	 * @return the maximum size for an output block.
	 */
	public int getOutputBlockSize() {
		return engine.getOutputBlockSize();
	}

	/**
	 * 签名的方法
	 * @param in
	 * @param inOff
	 * @param inLen
	 * @return
	 * @throws InvalidCipherTextException
	 */
	public byte[] sign(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {

		// The engine always gets exactly MAX_BLOCK_LENGTH bytes. Longer input keeps only its first
		// 32 bytes, and shorter input is zero-padded on the right. A 20-byte value is therefore
		// signed as those 20 bytes followed by 12 zero bytes.
		byte[] block = new byte[MAX_BLOCK_LENGTH];
		if (inLen > MAX_BLOCK_LENGTH) {
			System.arraycopy(in, inOff, block, 0, MAX_BLOCK_LENGTH);
		} else {
			System.arraycopy(in, inOff, block, 0, inLen);
		}

		return engine.sign(block, 0, block.length);
	}

	/**
	 * 验证签名的方法
	 * @param sigBytes
	 * @param sigOff
	 * @param sigLen
	 * @param in
	 * @param inOff
	 * @param inLen
	 * @return
	 */
	public boolean verify(byte[] sigBytes, int sigOff, int sigLen, byte[] in, int inOff, int inLen) {

		// This uses the same 32-byte cut and right zero padding as sign, so verify rebuilds the
		// exact block that was signed.
		byte[] block = new byte[MAX_BLOCK_LENGTH];
		if (inLen > MAX_BLOCK_LENGTH) {
			System.arraycopy(in, inOff, block, 0, MAX_BLOCK_LENGTH);
		} else {
			System.arraycopy(in, inOff, block, 0, inLen);
		}

		// When the engine was initialised for verifying, its input size is the DER signature
		// length, so this caps the signature and not the data.
		if (sigLen > engine.getInputBlockSize()) {
			throw new IllegalArgumentException("input data too large");
		}

		return engine.verify(block, 0, block.length, sigBytes, sigOff, sigLen);
	}

}
