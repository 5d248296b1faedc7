package com.pelnovia.smyy.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Özet algoritmalarıyla ilgili yardımcı işlemleri yapar.
 */
public class HashFabrikasi {

	/**
	 * @param oid özet algoritmasının OID değeri
	 * @return JCA bu özet algoritmasını destekliyorsa true
	 */
	public static boolean algoritmaDesteklenmeKontrolu(String oid) {
		try {
			MessageDigest.getInstance(oid);
			return true;
		} catch (NoSuchAlgorithmException exc) {
			return false;
		}
	}
}
