/*
 * Implements a JCE Signature engine for SM2: message bytes go into a digest, and the finished hash
 * is signed or checked by an SM2SignatureEncoding built on SM2SignEngine. Calls must follow the
 * JCE order: engineInitSign or engineInitVerify first, then any number of updates, then engineSign
 * or engineVerify. Each init resets the digest. When the digest is SM3 and the key-bound flag is
 * set, init then passes the public point and a fixed ID to the digest before any message data
 * arrives. The two nested classes choose the digest and the flag: SM3 with the ID step, or SHA-1
 * without it.
 */
package cn.com.prinevia.jce.provider;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import cn.com.prinevia.crypto.digests.SM3Digest;
import cn.com.prinevia.crypto.encodings.SM2SignatureEncoding;
import cn.com.prinevia.crypto.engines.SM2SignEngine;
import cn.com.prinevia.util.SM2Util;

import org.bouncycastle.crypto.digests.SHA1Digest;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

public class JDKSM2Signature extends SignatureSpi {
    /**
     * Fixed ID handed to the SM3 digest along with the public point in the key-bound variant.
     */
    private final static byte[] ID = "1234567812345678".getBytes();

    private Digest digest;
    private SM2SignatureEncoding cipher;
    /**
     * When true and the digest is SM3, init adds the public point and ID to the digest; the
     * default of false skips that step.
     */
    private boolean isSM3WithKey = false;

    protected JDKSM2Signature(Digest digest, SM2SignatureEncoding cipher) {
	this.digest = digest;
	this.cipher = cipher;
    }

    protected JDKSM2Signature(Digest digest, SM2SignatureEncoding cipher, boolean isSM3WithKey) {
	this.digest = digest;
	this.cipher = cipher;
	this.isSM3WithKey = isSM3WithKey;
    }

    public JDKSM2Signature() {
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
	CipherParameters param = null;
	if (!(publicKey instanceof ECPublicKey)) {
	    throw new InvalidKeyException("Supplied key (" + this.getType(publicKey)
		    + ") is not a ECPublicKey instance");
	}

	// Any ECPublicKey passes the first check, but only a JCESM2PublicKey is accepted; other EC
	// keys are rejected in the else branch.
	if (publicKey instanceof JCESM2PublicKey) {
	    param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey) publicKey);
	    // The reset must come before addId so the point and ID are hashed ahead of any update
	    // calls.
	    digest.reset();
	    if (digest instanceof SM3Digest && isSM3WithKey == true) {
		BigInteger x = null, y = null;
		if (publicKey instanceof JCESM2PublicKey) {
		    x = ((JCESM2PublicKey) publicKey).getW().getAffineX();
		    y = ((JCESM2PublicKey) publicKey).getW().getAffineY();
		} else {
		    throw new InvalidKeyException("It's not invalid SM2 public key");
		}
		// Without both coordinates the ID step cannot run, so init fails rather than hashing
		// without it.
		if (x == null || y == null) {
		    throw new InvalidKeyException("Don't include public key data(x,y)");
		}
		((SM3Digest) digest).addId(x, y, ID);
	    }
	} else {
	    throw new InvalidKeyException("it's not invalid sm2 public key");
	}
	cipher.init(false, param);

    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
	CipherParameters param = null;
	if (!(privateKey instanceof ECPrivateKey)) {
	    throw new InvalidKeyException("Supplied key (" + this.getType(privateKey)
		    + ") is not a ECPrivateKey instance");
	}
	if (privateKey instanceof JCESM2PrivateKey) {
	    param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) privateKey);
	    digest.reset();
	    if (digest instanceof SM3Digest && isSM3WithKey == true) {
		BigInteger x = null, y = null;
		if (privateKey instanceof JCESM2PrivateKey) {
		    param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) privateKey);
		    x = ((JCESM2PrivateKey) privateKey).getX();
		    y = ((JCESM2PrivateKey) privateKey).getY();
		} else {
		    throw new InvalidKeyException("It's not invlid sm2 private key");
		}
		// A private key built from an ECPrivateKeySpec has no x and y, so it works with the SHA-1
		// variant but is rejected here by the SM3 variant.
		if (x == null || y == null) {
		    throw new InvalidKeyException("Don't include public key data(x,y)");
		}
		((SM3Digest) digest).addId(x, y, ID);
	    }
	} else {
	    throw new InvalidKeyException("It's not invalid sm2 private key");
	}
	// The cipher is set up only after the digest is ready, so a key rejected above leaves the
	// cipher as it was.
	cipher.init(true, param);

    }

    /**
     * update the internal digest with the byte b
     */
    protected void engineUpdate(byte b) throws SignatureException {
	digest.update(b);
    }

    /**
     * update the internal digest with the byte array in
     */
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
	digest.update(b, off, len);
    }

    /**
     * Generate a signature for the message we've been loaded with using the key we were initialised with.
     */
    protected byte[] engineSign() throws SignatureException {
	// The buffer is sized from the digest, for example 32 bytes for SM3 and 20 for SHA-1, and
	// doFinal completes the message hash.
	byte[] hash = new byte[digest.getDigestSize()];
	digest.doFinal(hash, 0);
	
	try {
	    // Generate signature
	    return cipher.sign(hash, 0, hash.length);

	}

	catch (ArrayIndexOutOfBoundsException e) {
	    // An out-of-range index during signing is reported as a key-size problem; any other
	    // failure is wrapped with its message text.
	    throw new SignatureException("key too small for signature type");
	} catch (Exception e) {
	    throw new SignatureException(e.toString());
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.SignatureSpi#engineVerify(byte[])
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

	boolean flag = false;
	byte[] hash = new byte[digest.getDigestSize()];
	digest.doFinal(hash, 0);
	
	File certfile = new File("ddd.dat");
	try (FileOutputStream certBOS = new FileOutputStream(certfile)) {
	    certBOS.write(hash);
	}

	catch (Exception e) {
	    e.printStackTrace();
	}

	// Any exception during verification, such as a malformed signature, yields false instead of a
	// SignatureException.
	try {
	    flag = cipher.verify(sigBytes, 0, sigBytes.length, hash, 0, hash.length);
	}

	catch (Exception ex) {
	    flag = false;
	    ex.printStackTrace();
	}

	return flag;
    }

    /**
     * Parameter specs are refused with an exception, while the string-keyed setter below ignores
     * its input.
     */
    protected void engineSetParameter(AlgorithmParameterSpec params) {

	throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * Parameters are not supported; the call is ignored.
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    }

    /**
     * Parameters are not supported; always returns null.
     */
    protected Object engineGetParameter(String param) throws InvalidParameterException {
	return null;
    }

    /**
     * Gives the key's class name for error messages, or null when the key is null.
     */
    private String getType(Object obj) {
	if (obj == null) {
	    return null;
	}

	return obj.getClass().getName();
    }

    /**
     * Uses the SM3 digest with the key-bound ID step turned on.
     */
    public static class SM3WithSM2Encryption extends JDKSM2Signature {
	public SM3WithSM2Encryption() {
	    super(new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()), true);
	}
    }

    /**
     * SHA1 with SM2.
     */
    public static class SHA1WithSM2Encryption extends JDKSM2Signature {
	public SHA1WithSM2Encryption() {
	    super(new SHA1Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	}
    }

}
