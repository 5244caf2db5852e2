/*
 * Computes the SM3 hash on top of BouncyCastle's GeneralDigest, which packs input bytes into
 * 32-bit words and pads the data at finish. Each word lands in W through processWord, and the
 * sixteenth word triggers processBlock, which expands W, compresses it into the chaining value V
 * and clears the block words. doFinal finishes the hash, writes V big-endian and resets. addId
 * hashes an SM2 user value Z with this same digest and stores it. From then on every reset feeds Z
 * back in, so later hashes cover Z followed by the message.
 */
package cn.com.prinevia.crypto.digests;

import cn.com.prinevia.crypto.engines.SM2SignEngine;

import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.util.Pack;

import java.math.BigInteger;

/**
 * SM3杂凑算法 (GB/T 32905)，输出32字节。<br>
 * addId 把 SM2 用户杂凑值 Z 放在消息之前，reset 后 Z 仍在。
 */
public class SM3Digest extends GeneralDigest {
	private static final int DIGEST_LENGTH = 32;

	/**
	 * V is the chaining value. W holds the 16 block words at indexes 0 to 15 and, after expansion,
	 * the words up to index 67.
	 */
	private int[] V = new int[8];
	private int[] W = new int[68];
	/**
	 * xOff counts the block words filled so far, from 0 to 16.
	 */
	private int xOff;

	/** Z of the SM2 user, fed again after every reset; null when none */
	private byte[] z;

	public SM3Digest() {
		reset();
	}

	public String getAlgorithmName() {
		return "SM3";
	}

	public int getDigestSize() {
		return DIGEST_LENGTH;
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || xG || yG || x || y) over the SM2
	 * recommended curve, hashed before the message from now on.
	 */
	public void addId(BigInteger x, BigInteger y, byte[] id) {
		// Z is cleared before the reset, because otherwise the reset would feed the old Z into the
		// computation of the new one.
		z = null;
		reset();
		// ENTL is the ID length in bits, written as two big-endian bytes. A 16-byte ID gives 128,
		// which is written as 0x00 then 0x80.
		int entl = id.length * 8;
		update((byte) (entl >> 8));
		update((byte) entl);
		update(id, 0, id.length);
		BigInteger[] values = { SM2SignEngine.a, SM2SignEngine.b, SM2SignEngine.Gx, SM2SignEngine.Gy, x, y };
		X9IntegerConverter converter = new X9IntegerConverter();
		for (int i = 0; i < values.length; i++) {
			update(converter.integerToBytes(values[i], 32), 0, 32);
		}
		byte[] zValue = new byte[DIGEST_LENGTH];
		// doFinal resets while z is still null, so the state is clean. z is set afterwards, and
		// the reset that follows then feeds the new Z as a prefix.
		doFinal(zValue, 0);
		z = zValue;
		reset();
	}

	protected void processWord(byte[] in, int inOff) {
		W[xOff] = Pack.bigEndianToInt(in, inOff);
		if (++xOff == 16) {
			processBlock();
		}
	}

	protected void processLength(long bitLength) {
		// After padding, xOff can only exceed 14 when it is 15. In that case the two length words
		// do not fit, so that block is processed first and the length goes into a fresh zeroed
		// block.
		if (xOff > 14) {
			processBlock();
		}
		W[14] = (int) (bitLength >>> 32);
		W[15] = (int) bitLength;
	}

	public int doFinal(byte[] out, int outOff) {
		finish();
		for (int i = 0; i < 8; i++) {
			Pack.intToBigEndian(V[i], out, outOff + i * 4);
		}
		reset();
		return DIGEST_LENGTH;
	}

	public void reset() {
		super.reset();
		V[0] = 0x7380166f;
		V[1] = 0x4914b2b9;
		V[2] = 0x172442d7;
		V[3] = 0xda8a0600;
		V[4] = 0xa96f30bc;
		V[5] = 0x163138aa;
		V[6] = 0xe38dee4d;
		V[7] = 0xb0fb0e4e;
		xOff = 0;
		for (int i = 0; i < W.length; i++) {
			W[i] = 0;
		}
		if (z != null) {
			update(z, 0, z.length);
		}
	}

	/**
	 * Words 16 to 67 are rewritten in every block, so only words 0 to 15 need zeroing at the end.
	 */
	protected void processBlock() {
		// 消息扩展
		for (int j = 16; j < 68; j++) {
			W[j] = P1(W[j - 16] ^ W[j - 9] ^ Integer.rotateLeft(W[j - 3], 15))
					^ Integer.rotateLeft(W[j - 13], 7) ^ W[j - 6];
		}
		// 压缩函数
		int A = V[0], B = V[1], C = V[2], D = V[3], E = V[4], F = V[5], G = V[6], H = V[7];
		for (int j = 0; j < 64; j++) {
			int a12 = Integer.rotateLeft(A, 12);
			// Integer.rotateLeft uses only the low five bits of the distance, so for rounds 32 to
			// 63 the constant is rotated by j minus 32.
			int ss1 = Integer.rotateLeft(a12 + E + Integer.rotateLeft(j < 16 ? 0x79cc4519 : 0x7a879d8a, j), 7);
			int ss2 = ss1 ^ a12;
			// W[j] ^ W[j + 4] is the second expanded word used in the compression, which is why W
			// needs 68 entries for 64 rounds.
			int tt1 = (j < 16 ? A ^ B ^ C : (A & B) | (A & C) | (B & C)) + D + ss2 + (W[j] ^ W[j + 4]);
			int tt2 = (j < 16 ? E ^ F ^ G : (E & F) | (~E & G)) + H + ss1 + W[j];
			D = C;
			C = Integer.rotateLeft(B, 9);
			B = A;
			A = tt1;
			H = G;
			G = Integer.rotateLeft(F, 19);
			F = E;
			// This line applies the P0 permutation to tt2 inline. P1 below serves the message
			// expansion.
			E = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
		}
		V[0] ^= A;
		V[1] ^= B;
		V[2] ^= C;
		V[3] ^= D;
		V[4] ^= E;
		V[5] ^= F;
		V[6] ^= G;
		V[7] ^= H;
		xOff = 0;
		for (int i = 0; i < 16; i++) {
			W[i] = 0;
		}
	}

	private static int P1(int x) {
		return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
	}
}
