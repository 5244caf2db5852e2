/*
 * Tests MSTimeStampRequest on a DER SEQUENCE of an object identifier followed by a ContentInfo
 * whose content is an OCTET STRING. One test writes that request to rque.cer, runs main, and
 * expects main to write exactly the octet payload to tttttt. The other builds the request from
 * bytes, a stream and a parsed sequence, checks that each yields the same OID, payload and
 * re-encoding, and covers the pass-through, null, wrong-type and non-sequence cases of getInstance
 * and getData.
 */
package cn.com.prinevia.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * The Authenticode time-stamp request, as a program and as a call.
 */
public class MSTimeStampRequestTest {

    /**
     * The payload placed in the ContentInfo and expected back unchanged, byte for byte.
     */
    private static final byte[] OCTETS = { 0, 1, 2, (byte) 0xfe, (byte) 0xff };

    private static byte[] request() throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.2.1"));
        v.add(new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(OCTETS)));
        return new DERSequence(v).getEncoded();
    }

    @Test
    public void mainWritesContentOctets() throws Exception {
        Files.write(new File("rque.cer").toPath(), request());
        // Deleted first, so the file read below can only have been written by this run of main.
        new File("tttttt").delete();
        MSTimeStampRequest.main(new String[0]);
        assertArrayEquals(OCTETS, Files.readAllBytes(new File("tttttt").toPath()));
    }

    @Test
    public void readsFromBytesStreamAndSequence() throws Exception {
        byte[] der = request();
        ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(der);
        // Each of the three construction paths must give the same results in the loop below.
        MSTimeStampRequest[] requests = { new MSTimeStampRequest(der), new MSTimeStampRequest(new ByteArrayInputStream(der)),
                MSTimeStampRequest.getInstance(seq) };
        for (MSTimeStampRequest request : requests) {
            assertEquals("1.3.6.1.4.1.311.3.2.1", request.tsRequestOid.getId());
            assertArrayEquals(OCTETS, request.getData());
            // Re-encoding must reproduce the input DER exactly.
            assertArrayEquals(der, request.getDEREncoded());
        }
        // An existing instance is returned as is, not copied.
        assertSame(requests[0], MSTimeStampRequest.getInstance(requests[0]));
        assertNull(MSTimeStampRequest.getInstance(null));
        try {
            // Any other type is rejected with IllegalArgumentException.
            MSTimeStampRequest.getInstance("request");
            fail("a String was taken");
        } catch (IllegalArgumentException expected) {
        }
        // Input that is a bare OCTET STRING rather than the sequence does not throw here; getData
        // just returns null.
        assertNull(new MSTimeStampRequest(new DEROctetString(OCTETS).getEncoded()).getData());
    }
}
