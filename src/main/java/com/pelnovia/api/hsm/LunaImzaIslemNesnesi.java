package com.pelnovia.api.hsm;

import com.pelnovia.api.cades.ImzaIslemNesnesi;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Luna HSM ile PKCS#11 üzerinden imzalama işlemlerini yapar.
 */
public class LunaImzaIslemNesnesi extends ImzaIslemNesnesi {

	/**
	 * İmzalama anahtarının etiketi
	 */
	private final String etiket;

	/**
	 * @param kutuphane Luna PKCS#11 kütüphanesinin yolu
	 * @param pin bölümün (partition) parolası
	 * @param etiket imzalama anahtarının etiketi
	 */
	public LunaImzaIslemNesnesi(String kutuphane, String pin, String etiket) throws GeneralSecurityException, IOException {
		super("Luna", kutuphane, pin);
		this.etiket = etiket;
	}

	/**
	 * @return imzalama anahtarının sertifikası (DER), yoksa null
	 */
	public byte[] imzalamadaKullanilacakSertifikayiAl() throws GeneralSecurityException {
		return sertifikaAl(etiket);
	}

	/**
	 * @return imzalama anahtarının etiketi
	 */
	public String etiketAl() {
		return etiket;
	}
}
