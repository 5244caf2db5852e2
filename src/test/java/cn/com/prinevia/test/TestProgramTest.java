/*
 * Tests the Test program and its static helpers, which write and read fixed file names in the
 * working directory. Before each test the PrineviaJCE provider is registered and every listed file
 * is deleted, so no test sees another's output. The first test runs main with stdout captured and
 * then parses the key, certificate and key store files it wrote. The others call genPkcs10,
 * makeSelfSignedCert, readCert, outPutFile, CreateJKS and setCertOfKeystore directly, checking
 * both results and the null or exception returned on bad input.
 */
package cn.com.prinevia.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.prinevia.jce.provider.PrineviaProvider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The Test program and its helpers, run in the working directory.
 */
public class TestProgramTest {

    /**
     * Every file name a test may create; clean deletes each one before every test.
     */
    private static final String[] FILES = { "pub.key", "tsa.cer", "tsa.prv", "test.jks", "one.cer", "pdou.jks" };

    @Before
    public void clean() {
        // Registering again is harmless, since addProvider ignores a provider whose name is
        // already installed.
        Security.addProvider(new PrineviaProvider());
        for (String name : FILES) {
            // The boolean result is ignored, so a file that is already absent is not an error.
            new File(name).delete();
        }
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @org.junit.Test
    public void mainMakesKeysRequestAndCertificate() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // With autoflush on, everything main prints reaches the buffer before it is decoded as
        // UTF-8 below.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Test.main(new String[0]);
        } finally {
            // Restored in finally, so a main that throws cannot leave stdout redirected for later
            // tests.
            System.setOut(out);
            // Registered again so the lookups by the name PrineviaJCE below resolve whatever main
            // did to the provider list.
            Security.addProvider(new PrineviaProvider());
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("verify ok"));
        // The newline after the BEGIN marker and before the END marker is part of the expected PEM
        // layout.
        assertTrue(text, text.contains("-----BEGIN CERTIFICATE REQUEST-----\n"));
        assertTrue(text, text.contains("\n-----END CERTIFICATE REQUEST-----"));
        assertTrue(new File("test.jks").length() > 0);

        KeyFactory kf = KeyFactory.getInstance("SM2", "PrineviaJCE");
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(read("pub.key")));
        // The key is discarded; this only proves tsa.prv parses as a PKCS#8 SM2 private key, since
        // a bad encoding throws.
        kf.generatePrivate(new PKCS8EncodedKeySpec(read("tsa.prv")));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                .generateCertificate(new FileInputStream("tsa.cer"));
        assertEquals("1.2.156.10197.1.502", cert.getSigAlgOID());
        // Issuer equal to subject shows the certificate is self-issued.
        assertEquals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal());
        assertTrue(cert.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.8"));
        // Verifying with the key read from pub.key shows that pub.key holds the signer's key.
        cert.verify(pub, "PrineviaJCE");
    }

    @org.junit.Test
    public void requestAndCertificateHelpers() throws Exception {
        KeyPair sm2 = KeyPairGenerator.getInstance("SM2", "PrineviaJCE").generateKeyPair();
        KeyPair other = KeyPairGenerator.getInstance("SM2", "PrineviaJCE").generateKeyPair();
        String pem = Test.genPkcs10("C=CN, CN=TSA2", sm2.getPublic(), sm2.getPrivate(), "SM3WITHSM2", null);
        // The MIME decoder skips the line breaks left around and inside the base64 body.
        String body = pem.replace("-----BEGIN CERTIFICATE REQUEST-----", "").replace("-----END CERTIFICATE REQUEST-----", "");
        org.bouncycastle.jce.PKCS10CertificationRequest request = new org.bouncycastle.jce.PKCS10CertificationRequest(
                Base64.getMimeDecoder().decode(body));
        assertTrue(request.verify(sm2.getPublic(), "PrineviaJCE"));
        // The expected subject has no space after the comma, because the name is compared in the
        // parser's own formatting.
        assertEquals("C=CN,CN=TSA2", request.getCertificationRequestInfo().getSubject().toString());
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // An RSA key pair with this algorithm makes genPkcs10 return null rather than throw.
        assertNull(Test.genPkcs10("C=CN, CN=TSA2", rsa.getPublic(), rsa.getPrivate(), "SHA1WITHSM2", null));

        X509Certificate cert = Test.makeSelfSignedCert(sm2.getPublic(), sm2.getPrivate(), "C=CN, CN=TSA", "SM3WITHSM2", "PrineviaJCE");
        assertEquals("1.2.156.10197.1.501", cert.getSigAlgOID());
        cert.verify(sm2.getPublic(), "PrineviaJCE");
        // A private key from a different pair makes makeSelfSignedCert return null.
        assertNull(Test.makeSelfSignedCert(sm2.getPublic(), other.getPrivate(), "C=CN, CN=TSA", "SM3WITHSM2", "PrineviaJCE"));
    }

    @org.junit.Test
    public void keystoreAndFileHelpers() throws Exception {
        KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X509Certificate one = Test.makeSelfSignedCert(ec.getPublic(), ec.getPrivate(), "C=CN, CN=One", "SHA256WITHECDSA", "SunEC");
        // Same key pair with a different subject, so two's encoding differs from one's and the
        // replacement below is visible.
        X509Certificate two = Test.makeSelfSignedCert(ec.getPublic(), ec.getPrivate(), "C=CN, CN=Two", "SHA256WITHECDSA", "SunEC");
        Test.outPutFile(one.getEncoded(), "one.cer");
        assertArrayEquals(one.getEncoded(), Test.readCert("one.cer").getEncoded());
        // A file that does not exist makes readCert return null.
        assertNull(Test.readCert("missing.cer"));

        // CreateJKS returns 0 on success and writes test.jks, holding the certificate under the
        // alias test.
        assertEquals(0, Test.CreateJKS("secret", ec.getPrivate(), one));
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(new ByteArrayInputStream(read("test.jks")), "secret".toCharArray());
        assertArrayEquals(one.getEncoded(), store.getCertificate("test").getEncoded());

        // Copies the key from test.jks under the alias pdou, with one as its chain, to build the
        // key store that setCertOfKeystore edits.
        store.setKeyEntry("pdou", store.getKey("test", "secret".toCharArray()), "secret".toCharArray(),
                new Certificate[] { one });
        store.store(new java.io.FileOutputStream("pdou.jks"), "secret".toCharArray());
        Test.setCertOfKeystore(new Certificate[] { two }, "pdou.jks", "secret");
        // After the call the pdou entry must carry two as its certificate and still hold its
        // private key.
        store.load(new ByteArrayInputStream(read("pdou.jks")), "secret".toCharArray());
        assertArrayEquals(two.getEncoded(), store.getCertificate("pdou").getEncoded());
        assertNotNull(store.getKey("pdou", "secret".toCharArray()));
        try {
            Test.setCertOfKeystore(new Certificate[] { two }, "missing.jks", "secret");
            fail("missing key store accepted");
        } catch (Exception expected) {
            // The exact message text of the exception is part of what is checked.
            assertEquals("密钥库：密钥库文件不存在", expected.getMessage());
        }
    }
}
