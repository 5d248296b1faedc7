package com.pelnovia.api.xades;

import com.pelnovia.api.cades.ImzaIslemNesnesi;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * nCipher HSM ile PKCS#11 üzerinden imzalama işlemlerini yapar.
 */
public class NCipherP11 extends ImzaIslemNesnesi {

	/**
	 * İmzalama anahtarının etiketi
	 */
	private final String etiket;

	/**
	 * @param kutuphane nCipher PKCS#11 kütüphanesinin yolu
	 * @param pin kart setinin (OCS) parolası
	 * @param etiket imzalama anahtarının etiketi
	 */
	public NCipherP11(String kutuphane, String pin, String etiket) throws GeneralSecurityException, IOException {
		super("NCipher", kutuphane, pin);
		this.etiket = etiket;
	}

	/**
	 * @return imzalama anahtarının sertifikası (DER), yoksa null
	 */
	public byte[] imzadaKullanilacakSertifikayiGetir() throws GeneralSecurityException {
		return sertifikaAl(etiket);
	}

	/**
	 * @return imzalama anahtarının etiketi
	 */
	public String etiketAl() {
		return etiket;
	}
}
