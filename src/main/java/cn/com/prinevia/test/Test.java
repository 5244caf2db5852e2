/*
 * Exercises a signing provider from end to end in one pass of `main`, with no shared state between
 * steps. The key pair that `main` generates passes through each helper: a sign-and-verify check,
 * then a PEM certificate request from `genPkcs10`, then a self-signed certificate from
 * `makeSelfSignedCert`, then output files and a JKS keystore built by `CreateJKS`. Most helpers
 * report failure by printing the stack trace and returning null or -1 instead of throwing. The
 * exceptions are `outPutFile` and `setCertOfKeystore`, which throw an `Exception` with a fixed
 * message.
 */
package cn.com.prinevia.test;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import cn.com.prinevia.ecc.ECCPrivateKey;
import cn.com.prinevia.ecc.ECCPublicKey;
import cn.com.prinevia.jce.PKCS10CertificationRequest;
import cn.com.prinevia.jce.provider.PrineviaProvider;
import cn.com.prinevia.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Test driver that generates an SM2 key pair through the PrineviaJCE provider, then signs and
 * verifies, builds a PKCS#10 request and a self-signed time-stamping certificate, and writes them
 * to files in the working directory.
 */
public class Test {

    /**
     * 生成p10
     * @param subject p10的主体,例如：“C=CN,CN=test”。其中"CN"为主体名，此处"test"为主体名的值。
     * @param pubkey 公钥
     * @param prikey 私钥
     * @param sigAlg 签名算法。例如"SHA1WITHRSA"
     * @param provider 签名算法需要的provider
     * @return	返回PEM形式的请求证书
     */
    public static String genPkcs10(String subject, PublicKey pubkey,PrivateKey prikey,String sigAlg,Provider provider){
    	// `X500Principal` parses the subject string and throws `IllegalArgumentException` on bad
    	// syntax. That exception is not among those caught below, so it reaches the caller.
    	X500Principal name = new X500Principal(subject);
    	String baseP10=null;
    	try {
    		// The null argument leaves the request without attributes, and the request is signed
    		// with `prikey` under `sigAlg`.
    		PKCS10CertificationRequest p10Req = new PKCS10CertificationRequest(sigAlg,name,pubkey,null,prikey);    	
    		System.out.println("@@ : "+p10Req.getCertificationRequestInfo().getSubject().toString());        
    		baseP10 = "-----BEGIN CERTIFICATE REQUEST-----\n";
    		// The MIME encoder's output gets a line break, so the END marker starts on its own line.
    		baseP10+=Base64.getMimeEncoder().encodeToString(p10Req.getEncoded())+"\n";
    		baseP10 = baseP10+"-----END CERTIFICATE REQUEST-----";
    		
    	} catch (InvalidKeyException e) {
    		e.printStackTrace();
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} catch (NoSuchProviderException e) {
    		e.printStackTrace();
    	} catch (SignatureException e) {
    		e.printStackTrace();
    	}
    	// This is null when building the request throws one of the caught exceptions, because
    	// `baseP10` is assigned only after that succeeds.
    	return baseP10;
    }
    
    /**
     * Builds a new keystore holding `prik` and `cert` under alias "test", writes it to `test.jks`
     * in the working directory, and returns 0 on success or -1 after printing any exception. The
     * method is synchronized on the class, so calls from different threads run one at a time.
     */
    public static synchronized  int CreateJKS(String passwd, PrivateKey prik, X509Certificate cert)
    {   
	try{
	        KeyStore JKSKeyStore = KeyStore.getInstance("JKS");
	        // Loading from a null stream starts an empty keystore, and `setKeyEntry` would throw
	        // `KeyStoreException` on a keystore that was never loaded.
	        JKSKeyStore.load(null,passwd.toCharArray());
	        X509Certificate[] CertificateChain = new X509Certificate[1];
	        CertificateChain[0] = cert;
	        // A private key entry must come with a chain whose first certificate holds the
	        // matching public key. The same password protects both the entry and the file.
	        JKSKeyStore.setKeyEntry("test", prik,passwd.toCharArray(),CertificateChain);
	        FileOutputStream out = new FileOutputStream("test.jks");     
	        JKSKeyStore.store(out,passwd.toCharArray());
	        out.close();  
	        return 0;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return -1;
    	}
    }
    
    /** 
     * 根据公钥计算使用者密钥标识符。
     * @param _pubKey 公钥
     * @return 使用者密钥标识符
     * @throws IOException 公钥格式错误
     */
    private static SubjectKeyIdentifier createSubjectKeyId(
    	     PublicKey _pubKey) throws IOException {

    		   // in java key public key encoding uses SubjectPublicKeyInfo structure
         ByteArrayInputStream _bais = 
        	    	      new ByteArrayInputStream(_pubKey.getEncoded());
        	    	 
        	    	    // The key's encoded bytes are read back as a single ASN.1 object. The cast
        	    	    // throws `ClassCastException` if that object is not a sequence.
        	    	    SubjectPublicKeyInfo _info =
        	    	      new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(_bais).readObject());
        	    	 
        	    	    return new SubjectKeyIdentifier(_info);    	    
    	 }
    
    /** 
     * 根据公钥计算授权密钥标识符
     * @param _pubKey 公钥
     * @return 授权密钥标识符
     * @throws IOException 公钥格式错误
     */
    private static AuthorityKeyIdentifier createAuthorityKeyId(
    	     PublicKey _pubKey) throws IOException {
         ByteArrayInputStream _bais = 
        	    	      new ByteArrayInputStream(_pubKey.getEncoded());
        	    	 
        	    	    SubjectPublicKeyInfo _info =
        	    	      new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(_bais).readObject());
        	    	 
        	    	    // The certificate is self-signed, so this is built from the same public
        	    	    // key as the subject key identifier.
        	    	    return new AuthorityKeyIdentifier(_info);    	    
    	 }
    
    /**
     *产生自签名证书
     * 
     * @param pubk 公钥
     * @param prik 私钥
     * @param certDN 主体名
     * @param signAlg 签名算法。例如"SHA1WITHRSA"
     * @param provider 签名算法需要的provider
     * @return 自签名的证书
     */
    @SuppressWarnings("deprecation")
	public static X509Certificate makeSelfSignedCert(PublicKey pubk,PrivateKey prik,String certDN,String signAlg,String provider) {
    	try {
    		/// certificate generator
    		X509V3CertificateGenerator _v3CertGen = new X509V3CertificateGenerator();    		
    		_v3CertGen.reset();
    		// The serial is fixed at 1, so every certificate made here carries the same serial
    		// number.
    		_v3CertGen.setSerialNumber(BigInteger.ONE);
    		_v3CertGen.setIssuerDN(new X509Name(certDN));

    		_v3CertGen.setNotBefore(new Date(System.currentTimeMillis()));
    		// The `L` makes the product a long: 10*365*24*60*60*1000 = 315,360,000,000 ms, far
    		// past the int maximum of about 2.1 billion. Leap days are not counted.
    		_v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + 
    				10L * 365 * 24 * 60 * 60 * 1000));

            // The subject equals the issuer, and the certificate is signed with the private key
            // matching `pubk`, which together make it self-signed.
            _v3CertGen.setSubjectDN(new X509Name(certDN));
            
            _v3CertGen.setPublicKey(pubk);
            _v3CertGen.setSignatureAlgorithm(signAlg);
            
            /// add extensions
            _v3CertGen.addExtension(
                    X509Extensions.SubjectKeyIdentifier, false, 
                    createSubjectKeyId(pubk));
            _v3CertGen.addExtension(
                    X509Extensions.AuthorityKeyIdentifier, false, 
                    createAuthorityKeyId(pubk));
            // `BasicConstraints(true)` marks the certificate as a CA. Of the four extensions, only
            // the extended key usage added next is critical, and it limits the key to time
            // stamping.
            _v3CertGen.addExtension(
                    X509Extensions.BasicConstraints, false, 
                    new BasicConstraints(true));

			// add a basic extkusage for timeStamping
            _v3CertGen.addExtension(
                    X509Extensions.ExtendedKeyUsage, true, 
                    new ExtendedKeyUsage(new DERSequence(KeyPurposeId.id_kp_timeStamping)));
    		/// generate certificate
    		X509Certificate _cert = _v3CertGen.generate(prik, provider);
    		
    		/// check certificate
			_cert.checkValidity(new Date());
			// `verify` throws if the signature does not check against `pubk`, as does
			// `checkValidity` if the current time falls outside the validity range. Either failure
			// lands in the catch and yields null.
			_cert.verify(pubk, provider);
    		return _cert;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;

		}    	         
    }
    /**
     * Creates or overwrites the file at `path`. Any failure is replaced by an `Exception` with a
     * fixed message, so callers do not see the cause.
     */
    public static void outPutFile(byte[] buffer, String path) throws Exception
    {
    	try {
    		File certfile = new File(path);
            FileOutputStream certBOS = new FileOutputStream(certfile);
    		certBOS.write(buffer);
    		certBOS.close();
    	}catch(Exception e){
    		throw new Exception("写入文件出错");
    	}
    }
    /**
     * Parses one certificate from the file through the standard X.509 factory and returns null on
     * any failure, including a missing file.
     */
    public static X509Certificate readCert(String path)
    {
    	try(FileInputStream in = new FileInputStream(path)){
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		return (X509Certificate)cf.generateCertificate(in);
    	}catch(Exception e){
    		return null;
    	}
    }
    
    /**
     * 把证书链导入到密钥库
     * @param cchain 证书链
     * @param keystorePath 密钥库路径
     * @param passwd 密码
     */
    public static void setCertOfKeystore(Certificate[] cchain,String keystorePath,String passwd) throws Exception
    {        	
    	// The file is opened first so that a missing keystore gets its own message before any
    	// keystore work starts.
    	FileInputStream keystorein;
    	try {
			keystorein = new FileInputStream(keystorePath); 
    	}catch(FileNotFoundException e){
    		e.printStackTrace();
    		throw new Exception("密钥库："+"密钥库文件不存在");
    	}
		try{
			KeyStore outputKeyStore = KeyStore.getInstance("JKS");
			// The input stream is closed here, before the same path is reopened for writing below.
			try (keystorein) {
				outputKeyStore.load(keystorein, passwd.toCharArray());
			}
			// The keystore must already hold a private key under alias "pdou" with the store's
			// password. That entry is rewritten with the new chain, and the whole file is then
			// overwritten.
			PrivateKey priK=(PrivateKey) outputKeyStore.getKey("pdou",passwd.toCharArray());
	        outputKeyStore.setKeyEntry("pdou",priK,passwd.toCharArray(),cchain);
	        try (FileOutputStream output = new FileOutputStream(keystorePath)) {
	        	outputKeyStore.store(output,passwd.toCharArray());
	        }
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception("密钥库："+"导入证书链失败");
		}
    }   
    public static void main(String[] args)  {       
	    System.out.println("hah");
	    // The provider is registered so that lookups by the name "PrineviaJCE" resolve.
	    Provider providerp = new PrineviaProvider();
	    // `addProvider` appends the provider to the end of the list and returns -1 if a provider
	    // with the same name is already installed.
	    Security.addProvider(providerp);
	    new PrineviaProvider();
	    // The JCA lookups below take this name, while `genPkcs10` and the `KeyFactory` take the
	    // provider object itself.
	    String provider = "PrineviaJCE";    		
    	// The loop body runs exactly once.
    	for (int i=0;i < 1; i++){
    		KeyPair kp = null;
    		try {
    			KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2",provider);
    			kpg.initialize(256, null);
    			kp = kpg.generateKeyPair();
    			ECCPrivateKey prik = (ECCPrivateKey)kp.getPrivate();
    			ECCPublicKey pubk = (ECCPublicKey)kp.getPublic();
    			// Prints each value returned by `getD`, separated by commas.
    			for (int j=0; j<prik.getD().length;j++){
    				System.out.print(prik.getD()[j]+",");
    			}
    			outPutFile(pubk.getEncoded(), "pub.key");
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		try {
    			// Signs 256 zero bytes (new arrays are zero-filled), then reuses the same
    			// `Signature` object. `initVerify` resets it, so the same buffer is fed again
    			// before `verify`.
    			Signature sig = Signature.getInstance("SHA1WITHSM2",provider);    		 
    			sig.initSign(kp.getPrivate());
    			byte buff[] = new byte[256];
    			sig.update(buff);
    			byte ret[] = sig.sign();  
    			System.out.println("ret:" + ret.length);
    			System.out.println("" + ret[0] + " " + ret[1]);    		 
    			sig.initVerify(kp.getPublic());
    			sig.update(buff);
    			if (!sig.verify(ret)){
    				System.out.println("verify failed");
    			}else {
    				System.out.println("verify ok");
    			}
    		 
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		// The request subject differs from the certificate DN built below.
    		String p10Str = genPkcs10("C=CN, CN=TSA2",kp.getPublic(), kp.getPrivate(), "SHA1WITHSM2", providerp);

    		System.out.println(p10Str);
    		String caDN = "C=CN, ST=山东, O=示例机构, CN=TSA";
    		// Unlike `genPkcs10`, this call receives the provider name rather than the provider
    		// object.
    		X509Certificate caCert = makeSelfSignedCert(kp.getPublic(), kp.getPrivate(), caDN, "SHA1WITHSM2",provider);    		
    		try {
				// `tsa.cer` gets the DER-encoded certificate and `tsa.prv` gets the private key's
				// encoded bytes.
				outPutFile(caCert.getEncoded(),"tsa.cer");
				outPutFile(kp.getPrivate().getEncoded(), "tsa.prv");
				
				// The private key goes through its encoded bytes and the provider's `KeyFactory`,
				// and the rebuilt key, not the original, is stored in the keystore.
				PKCS8EncodedKeySpec p8 = new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded());
				KeyFactory kf = KeyFactory.getInstance("SM2",providerp);
				PrivateKey  priK2= kf.generatePrivate(p8);
				
    			// Uses "test" as the password for both the store and the entry.
    			CreateJKS("test", priK2, caCert);    			
    		}catch(CertificateEncodingException e ){
    			e.printStackTrace();
    		}catch (Exception e){
    			e.printStackTrace();
    		}
        	}
    
    
        // Removes the provider by name, undoing the registration at the start.
        Security.removeProvider("PrineviaJCE");
 
    }
}
