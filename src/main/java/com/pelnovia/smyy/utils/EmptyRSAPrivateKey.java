package com.pelnovia.smyy.utils;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * İmza bağlamına verilen boş anahtardır; imzayı seçilen cihaz (kart ya da HSM) kendi anahtarıyla atar.
 */
public class EmptyRSAPrivateKey implements RSAPrivateKey {

	public BigInteger getModulus() {
		return BigInteger.ZERO;
	}

	public BigInteger getPrivateExponent() {
		return BigInteger.ZERO;
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}
