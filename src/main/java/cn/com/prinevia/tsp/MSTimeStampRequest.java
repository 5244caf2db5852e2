/*
 * Holds an ASN.1 sequence of an object identifier followed by a CMS `ContentInfo`. The
 * constructors and `getInstance` all funnel a decoded sequence into `init`, which reads those two
 * elements by position. `toASN1Object` writes them back in the same order, and `getData` unwraps
 * the octet string carried inside the `ContentInfo`. `main` reads `rque.cer` and writes the
 * extracted bytes to `tttttt`.
 */
package cn.com.prinevia.tsp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.ContentInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MSTimeStampRequest extends ASN1Encodable {

	/**
	 * This default holds only until `init` runs, which replaces it with whatever identifier the
	 * parsed sequence holds, without comparing the two.
	 */
	ASN1ObjectIdentifier	tsRequestOid = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.3.2.1");

	/**
	 * Stays null until `init` runs.
	 */
	ContentInfo content;
	
	/**
	 * The element order matches the positions 0 and 1 that `init` reads.
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector seq = new ASN1EncodableVector();
		seq.add(tsRequestOid);
		seq.add(content);
		
		return new DERSequence(seq);
	}

	public byte[] getData() {
		byte ret[] = null;
		try {
			// Expects the inner content to be an octet string. Any other type, or null content,
			// ends in the catch and returns null.
			ASN1OctetString octetStr = (ASN1OctetString)content.getContent().getDERObject();
			ret = octetStr.getOctets();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = null;
			
		}
		
		return ret;
	}

	/**
	 * Input that does not decode to a sequence is accepted silently and leaves both fields at
	 * their defaults.
	 */
	public MSTimeStampRequest(byte[] buffer) throws Exception{
		InputStream in = new ByteArrayInputStream(buffer);
        ASN1InputStream asn1In = new ASN1InputStream(in);
        Object ob = asn1In.readObject();
        if (ob instanceof ASN1Sequence)
        	init((ASN1Sequence)ob);
	}

	public MSTimeStampRequest(InputStream in) throws Exception{
		Object ob = new ASN1InputStream(in).readObject();
        if (ob instanceof ASN1Sequence)
        	init((ASN1Sequence)ob);
	}
	
	public MSTimeStampRequest(Object ob) throws Exception{
        if (ob instanceof ASN1Sequence)
        	init((ASN1Sequence)ob);
	}
	
	/**
	 * Returns null for null, the same object for an existing instance, and a new parse for a
	 * sequence. Anything else throws `IllegalArgumentException`.
	 */
	public static MSTimeStampRequest getInstance (Object o)
		throws Exception {
		if((o == null) || (o instanceof MSTimeStampRequest)) {
			return (MSTimeStampRequest)o;
		}
		
		if (o instanceof ASN1Sequence) {
			return new MSTimeStampRequest(o);
		}
		
		throw new IllegalArgumentException(
				"Unknown object in 'MSTimeStampRequest' factory : "+
				o.getClass().getName()+".");
	}
	 	 
	/**
	 * Elements after the second are ignored, and a sequence with fewer than two elements makes
	 * `getObjectAt` throw.
	 */
	public void init(ASN1Sequence seq) throws Exception{
		this.tsRequestOid = (ASN1ObjectIdentifier)ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
		this.content = ContentInfo.getInstance(seq.getObjectAt(1));
	}
	
	public static void main(String[] args) 
		throws Exception
	{
		MSTimeStampRequest req;
		try (FileInputStream in = new FileInputStream("rque.cer")) {
			req = new MSTimeStampRequest(in);
		}
		
	     try {
	    	 File certfile = new File("tttttt");
	    	 try (FileOutputStream certBOS = new FileOutputStream(certfile)) {
	    	 	// getData may return null here, which makes write throw; the stream is closed all the same.
	    	 	certBOS.write(req.getData());
	    	 }

	     }
	     catch (Exception e)
	     {
	 		e.printStackTrace();
	     }
	}
}
