package com.pelnovia.api.cades;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * PKCS#11 cihazıyla imzalama işlemlerini yapar; doğrudan oluşturulduğunda cihaz akıllı karttır. En son açılan kart,
 * okuyucudaki karttır.
 */
public class ImzaIslemNesnesi {

	/**
	 * Okuyucudaki kart
	 */
	private static ImzaIslemNesnesi okuyucudakiKart;

	private final Provider saglayici;

	private final KeyStore cihaz;

	/**
	 * Akıllı kartı açar ve PIN ile oturum açar.
	 *
	 * @param kutuphane kartın PKCS#11 kütüphanesinin yolu
	 * @param pin kartın PIN değeri
	 */
	public ImzaIslemNesnesi(String kutuphane, String pin) throws GeneralSecurityException, IOException {
		this("AkilliKart", kutuphane, pin);
		okuyucudakiKart = this;
	}

	/**
	 * PKCS#11 cihazını açar ve PIN ile oturum açar.
	 *
	 * @param ad cihazın sağlayıcı adı
	 */
	protected ImzaIslemNesnesi(String ad, String kutuphane, String pin) throws GeneralSecurityException, IOException {
		saglayici = Security.getProvider("SunPKCS11").configure("--name=" + ad + "\nlibrary=" + kutuphane);
		cihaz = KeyStore.getInstance("PKCS11", saglayici);
		cihaz.load(null, pin.toCharArray());
	}

	/**
	 * @return okuyucudaki kart
	 */
	public static ImzaIslemNesnesi okuyucudakiKart() {
		return okuyucudakiKart;
	}

	/**
	 * @return karttaki ilk anahtarın sertifikası (DER), anahtar yoksa null
	 */
	public byte[] akilliKarttakiSertifikayiAl() throws GeneralSecurityException {
		List<String> adlar = anahtarAdlari();
		return adlar.isEmpty() ? null : sertifikaAl(adlar.get(0));
	}

	/**
	 * @return karttaki anahtarların kimlikleri (byte[]), sertifikalarla aynı sırada
	 */
	public Vector tumSertifikalarinIDleriniAl() throws GeneralSecurityException {
		Vector kimlikler = new Vector();
		for (String ad : anahtarAdlari()) {
			kimlikler.add(ad.getBytes(StandardCharsets.UTF_8));
		}
		return kimlikler;
	}

	/**
	 * @param etiket anahtarın etiketi; kimliği etiketinin baytlarıdır
	 * @return anahtarın sertifikası (DER), yoksa null
	 */
	protected byte[] sertifikaAl(String etiket) throws GeneralSecurityException {
		java.security.cert.Certificate sertifika = cihaz.getCertificate(etiket);
		return sertifika == null ? null : sertifika.getEncoded();
	}

	/**
	 * @param etiket anahtarın etiketi
	 * @return cihazdaki imza anahtarı; imza cihazda atılır
	 */
	public PrivateKey anahtarAl(String etiket) throws GeneralSecurityException {
		return (PrivateKey) cihaz.getKey(etiket, null);
	}

	/**
	 * @return cihazın PKCS#11 sağlayıcısı
	 */
	public Provider saglayiciAl() {
		return saglayici;
	}

	private List<String> anahtarAdlari() throws GeneralSecurityException {
		List<String> adlar = new ArrayList<String>();
		for (String ad : Collections.list(cihaz.aliases())) {
			if (cihaz.isKeyEntry(ad)) {
				adlar.add(ad);
			}
		}
		Collections.sort(adlar);
		return adlar;
	}
}
