/*
 * Generates SM2 key pairs with BouncyCastle's EC generator on the curve built from SM2SignEngine's
 * constants. Generated keys are wrapped in the provider's JCE key classes. initialize sets up the
 * curve and the randomness, and generateKeyPair calls it first with defaults if that has not been
 * done. The public point's coordinates go into both the public key and the private key.
 */
package cn.com.prinevia.jce.provider;

import cn.com.prinevia.crypto.engines.SM2SignEngine;
import cn.com.prinevia.crypto.params.SM2PrivateKeyParameters;
import cn.com.prinevia.crypto.params.SM2PublicKeyParameters;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

/**
 * SM2 key pairs on the recommended curve; the private key carries the public point.
 */
public class JDKSM2KeyPairGenerator extends KeyPairGeneratorSpi {

    private ECKeyPairGenerator engine = new ECKeyPairGenerator();
    /**
     * This flag lets generateKeyPair initialise with defaults when no caller has done so.
     */
    private boolean initialised = false;

    /**
     * A null random makes the generator use its own SecureRandom.
     */
    public void initialize(int strength, SecureRandom random) {
	// The strength argument is ignored, and the curve is always the one given by the SM2SignEngine
	// constants.
	ECCurve curve = new ECCurve.Fp(SM2SignEngine.p, SM2SignEngine.a, SM2SignEngine.b);
	ECDomainParameters domain = new ECDomainParameters(curve,
		curve.createPoint(SM2SignEngine.Gx, SM2SignEngine.Gy, false), SM2SignEngine.n);
	engine.init(new ECKeyGenerationParameters(domain, random == null ? new SecureRandom() : random));
	initialised = true;
    }

    public KeyPair generateKeyPair() {
	if (!initialised) {
	    initialize(256, null);
	}
	AsymmetricCipherKeyPair pair = engine.generateKeyPair();
	ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
	ECPrivateKeyParameters priv = (ECPrivateKeyParameters) pair.getPrivate();
	// The BouncyCastle point's field elements are converted to plain BigInteger coordinates for
	// the SM2 parameter classes.
	SM2PublicKeyParameters pubParams = new SM2PublicKeyParameters(pub.getQ().getX().toBigInteger(),
		pub.getQ().getY().toBigInteger());
	return new KeyPair(new JCESM2PublicKey(pubParams),
		new JCESM2PrivateKey(new SM2PrivateKeyParameters(priv.getD()), pubParams));
    }
}
