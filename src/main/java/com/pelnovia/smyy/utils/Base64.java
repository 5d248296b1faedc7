package com.pelnovia.smyy.utils;

/**
 * Base64 kodlama ve çözme işlemlerini yapar.
 */
public class Base64 {

	/**
	 * @param veri kodlanacak byte dizisi
	 * @param satirSonlu true ise 76 karakterde bir satır sonu eklenir
	 * @return Base64 metin
	 */
	public String encodeToString(byte[] veri, boolean satirSonlu) {
		return (satirSonlu ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(veri);
	}

	/**
	 * Satır sonlarını yok sayarak çözer.
	 *
	 * @param metin Base64 metin
	 * @return çözülen byte dizisi
	 */
	public byte[] decode(String metin) {
		return java.util.Base64.getMimeDecoder().decode(metin);
	}
}
