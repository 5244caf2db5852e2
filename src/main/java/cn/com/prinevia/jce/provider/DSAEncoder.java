package cn.com.prinevia.jce.provider;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Converts the two signature integers r and s into one byte encoding and back again.
 */
public interface DSAEncoder
{
    byte[]      encode(
        BigInteger  r,
        BigInteger  s)
    throws IOException;

    BigInteger[]  decode(byte[] encoding)
    throws IOException;
}
