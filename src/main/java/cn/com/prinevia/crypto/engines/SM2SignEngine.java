package cn.com.prinevia.crypto.engines;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import cn.com.prinevia.asn1.pkcs.SM2SignStructure;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.prinevia.crypto.params.SM2PrivateKeyParameters;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;
import cn.com.prinevia.crypto.params.SwSM2KeyParams;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2签名与验签引擎。<br>
 */
public class SM2SignEngine {
	/** length of the DER encoded signature */
	private static final int SIGNATURE_LENGTH = 247;
	
	private SwSM2KeyParams key;

	/** Whether we are signing, or not */
	private boolean forSign;

	// 系统参数
	public static final BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
	public static final BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
	public static final BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
	public static final BigInteger Gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
	public static final BigInteger Gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

	private ECPoint ecc_point_g = null;
	private ECCurve curve = null;
	private ECDomainParameters ecc_bc_spec = null;
	private ECKeyGenerationParameters ecc_ecgenparam = null;
	private ECKeyPairGenerator ecc_key_pair_generator = null;

	/**
	 * initialise the SM2 signer.
	 * 
	 * @param forSign
	 *            true if we are signing, false otherwise.
	 * @param param
	 *            the necessary SM2 key parameters.
	 */
	public void init(boolean forSign, CipherParameters param) {
		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;
			this.key = (SwSM2KeyParams) rParam.getParameters();
		} else {
			this.key = (SwSM2KeyParams) param;
		}
		this.forSign = forSign;
		// 初始化SM2签名引擎
		ECFieldElement ecc_gx_fieldelement = new ECFieldElement.Fp(p, Gx);
		ECFieldElement ecc_gy_fieldelement = new ECFieldElement.Fp(p, Gy);

		curve = new ECCurve.Fp(p, a, b);
		ecc_point_g = new ECPoint.Fp(curve, ecc_gx_fieldelement, ecc_gy_fieldelement);

		ecc_bc_spec = new ECDomainParameters(curve, ecc_point_g, n);
		ecc_ecgenparam = new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom());

		ecc_key_pair_generator = new ECKeyPairGenerator();
		ecc_key_pair_generator.init(ecc_ecgenparam);
	}

	/**
	 * return the maximum size for an input block to this engine: the key size
	 * in bytes when signing, the signature length when verifying.
	 * 
	 * @return the maximum size for an input block.
	 */
	public int getInputBlockSize() {
		if (forSign) {
			// For a 256-bit key this is 32, the same as the encoding's MAX_BLOCK_LENGTH.
			return key.getBits() / 8;
		} else {
			return SIGNATURE_LENGTH;
		}
	}

	/**
	 * return the maximum size for an output block to this engine: the
	 * signature length when signing, one when verifying.
	 * 
	 * @return the maximum size for an output block.
	 */
	public int getOutputBlockSize() {
		if (forSign) {
			return SIGNATURE_LENGTH;
		} else {
			return 1;
		}
	}

	/**
	 * Signs the whole of {@code in} as the hash value e and returns the DER
	 * encoded (r, s) signature.
	 * 
	 * @param in
	 *            the buffer containing the data to sign.
	 * @param inOff
	 *            the start offset in the buffer of the data.
	 * @param inLen
	 *            the length of the data to be signed.
	 */
	public byte[] sign(byte[] in, int inOff, int inLen) {
		BigInteger d = null;
		if (this.key == null) {
			throw new IllegalStateException("SM2 sign engine not initialised");
		}
		SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters) key;
		BigInteger e = new BigInteger(1, in);
		d = keyParam.getD();
		BigInteger k = null;
		ECPoint kp = null;
		BigInteger r = null, s = null;
		// The loop ends only by returning a signature; every rejected candidate draws a fresh k.
		while (true) {
			// 产生随机数
			AsymmetricCipherKeyPair keypair = ecc_key_pair_generator.generateKeyPair();
			ECPrivateKeyParameters ecpiv = (ECPrivateKeyParameters) keypair.getPrivate();
			ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keypair.getPublic();
			// k,C1是临时变量
			k = ecpiv.getD();
			kp = ecpub.getQ(); // C1=[k]G

			// r = (e + x1) mod n, where x1 is the x coordinate of [k]G.
			r = e.add(kp.getX().toBigInteger());
			r = r.mod(n);

			// If r is 0 or r + k equals n, this k is discarded.
			if ((r.compareTo(BigInteger.ZERO) != 0) && ((r.add(k)).compareTo(n) != 0)) {
				// s = (1 + d)^-1 * (k - r*d) mod n. modInverse throws ArithmeticException when d +
				// 1 is a multiple of n.
				BigInteger da_1 = d.add(BigInteger.ONE);
				da_1 = da_1.modInverse(n);
				s = r.multiply(d);
				s = k.subtract(s).mod(n);
				s = da_1.multiply(s).mod(n);

				// s == 1 is rejected and a new k is drawn
				if (s.compareTo(BigInteger.ONE) != 0) {
					SM2SignStructure sm2sign = new SM2SignStructure(r, s);
					return sm2sign.getDEREncoded();
				}
			}
		}
	}
	
	public boolean verify(byte[] in, int inOff, int inLen, byte[] sigBytes, int sigOff, int sigLen) {
		boolean flag = false;

		BigInteger r = null, s = null;

		ECPoint pa = null;
		BigInteger R = null;
		if (this.key == null) {
			throw new IllegalStateException("SM2 sign engine not initialised");
		}
		SM2PublicKeyParameters keyParam = (SM2PublicKeyParameters) key;
		
		//解析签名数据
		ASN1InputStream asnInput = new ASN1InputStream(sigBytes);
		ASN1Sequence signSeq = null;
		try {
			// A top-level object that is not a sequence throws ClassCastException.
			signSeq = (ASN1Sequence) asnInput.readObject();
		} catch (IOException e) {
			flag = false;
			e.printStackTrace();
			return flag;
		}
	
		SM2SignStructure sm2Sign = new SM2SignStructure(signSeq);		
		
		BigInteger e = new BigInteger(1, in);
		
		r = sm2Sign.getR();
		s = sm2Sign.getS();

		if (r == null || s == null) {
			return false;
		}
		// r 与 s 须位于 [1, n-1]
		if (r.compareTo(BigInteger.ONE) < 0 || r.compareTo(n) >= 0) {
			return false;
		}
		if (s.compareTo(BigInteger.ONE) < 0 || s.compareTo(n) >= 0) {
			return false;
		}

		
		pa = new ECPoint.Fp(curve, new ECFieldElement.Fp(p, keyParam.getX()), new ECFieldElement.Fp(p, keyParam.getY()));

		// 验证过程: R=(e+x1) mod n, 与r相等则验证通过
		BigInteger t = r.add(s).mod(n);

		// A t of 0 fails verification without any point arithmetic.
		if (t.compareTo(BigInteger.ZERO) == 0) {
			return false;
		}
		// For a valid signature, [s]G + [t]PA equals the signer's [k]G, so the x1 recovered here
		// is the one used to form r.
		ECPoint x1y1 = ecc_point_g.multiply(s);
		x1y1 = x1y1.add(pa.multiply(t));

		R = e.add(x1y1.getX().toBigInteger()).mod(n);
		if (R.compareTo(r) == 0) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}
}
