/*
 * Exposes Cipher's protected constructor to this package so a CipherSpi can be wrapped directly as
 * a Cipher.
 */
package cn.com.prinevia.jce.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

final class CipherForKeyProtector extends Cipher {

	protected CipherForKeyProtector(CipherSpi spi, Provider provider, String transformation) {
		super(spi, provider, transformation);
	}

}
