package com.pelnovia.api.soapsignature;

/**
 * SOAP imzalama ve doğrulama işlemlerinde oluşan hatayı, hata koduyla birlikte taşır.
 */
public class SOAPSignatureException extends Exception {

	private final int hataKodu;

	public SOAPSignatureException(int hataKodu) {
		super("SOAP imza hatası, kod: " + hataKodu);
		this.hataKodu = hataKodu;
	}

	/**
	 * @return hatanın kodu
	 */
	public int getHataKodu() {
		return hataKodu;
	}
}
