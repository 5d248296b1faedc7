package com.pelnovia.api;

/**
 * OCSP sorgusunun geçerli (560) dışındaki sonucunu, sonuç koduyla birlikte taşır.
 */
public class OCSPException extends Exception {

	private final int hataKodu;

	public OCSPException(int hataKodu) {
		super("OCSP sorgu sonucu, kod: " + hataKodu);
		this.hataKodu = hataKodu;
	}

	/**
	 * @return OCSP sonuç kodu
	 */
	public int getHataKodu() {
		return hataKodu;
	}
}
