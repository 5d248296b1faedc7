/*
 * Builds the shared test environment once per JVM. It starts the ESHS server and recreates a
 * softhsm2 token in a fresh directory beside the SOFTHSM2_CONF file. For each label in ANAHTARLAR
 * it stores one RSA key with an ESHS-issued certificate, then revokes the iptal certificate.
 * eshsSertifikalari then gives verifiers the root certificate alone.
 */
package com.pelnovia.api.soapsignature;

import eshs.EshsSunucusu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Testlerin ve örneğin ortamı: ESHS yedek sunucusu ile akıllı kart, Luna ve nCipher yerine geçen softhsm2 belirteci.
 * SOFTHSM2_CONF, JVM başlarken ortamda olmalıdır; yapılandırma dosyası ve belirteç klasörü burada yazılır.
 */
public final class TestOrtami {

	public static final String KUTUPHANE = "/usr/lib/softhsm/libsofthsm2.so";
	public static final String PIN = "1234";
	public static final String TSA_KULLANICI = "zd";
	public static final String TSA_PAROLA = "zd-parola";

	/**
	 * Belirteçteki anahtarlar; akıllı kart ilk anahtarı (akillikart) kullanır, "iptal" sertifikası iptal edilmiştir.
	 */
	public static final String[] ANAHTARLAR = { "akillikart", "iptal", "luna", "ncipher" };

	public static EshsSunucusu eshs;

	/**
	 * synchronized and the null check let both the test class and the example call kur; only the
	 * first call does the work.
	 */
	public static synchronized void kur() throws Exception {
		if (eshs != null) {
			return;
		}
		eshs = new EshsSunucusu(TSA_KULLANICI, TSA_PAROLA);

		// Paths.get throws NullPointerException when SOFTHSM2_CONF is unset.
		Path yapilandirma = Paths.get(System.getenv("SOFTHSM2_CONF")).toAbsolutePath();
		Path belirtecler = yapilandirma.resolveSibling("softhsm-belirtecler");
		if (Files.exists(belirtecler)) {
			try (Stream<Path> eski = Files.walk(belirtecler)) {
				// Reverse order deletes entries before the directories that hold them.
				eski.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(belirtecler);
		// The config is written before softhsm2-util runs, because that tool finds it through the
		// SOFTHSM2_CONF it inherits.
		Files.writeString(yapilandirma, "directories.tokendir = " + belirtecler + "\nobjectstore.backend = file\n");
		Process softhsm = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "soap", "--pin", PIN,
				"--so-pin", PIN).inheritIO().start();
		if (softhsm.waitFor() != 0) {
			throw new IllegalStateException("softhsm2 belirteci oluşturulamadı");
		}

		// The leading -- makes SunPKCS11 read the configuration inline and not from a file.
		Provider saglayici = Security.getProvider("SunPKCS11").configure("--name=Kurulum\nlibrary=" + KUTUPHANE);
		KeyStore belirtec = KeyStore.getInstance("PKCS11", saglayici);
		belirtec.load(null, PIN.toCharArray());
		KeyPairGenerator uretici = KeyPairGenerator.getInstance("RSA");
		uretici.initialize(2048);
		for (String ad : ANAHTARLAR) {
			KeyPair anahtar = uretici.generateKeyPair();
			X509Certificate sertifika = eshs.imzaciSertifikasiVer(ad, anahtar.getPublic());
			belirtec.setKeyEntry(ad, anahtar.getPrivate(), null, new X509Certificate[] { sertifika });
		}
		// The revocation runs after all entries exist and reads the serial back from the token.
		eshs.iptalEt(((X509Certificate) belirtec.getCertificate("iptal")).getSerialNumber());
	}

	/**
	 * @return doğrulamada kullanılacak ESHS sertifikaları (DER)
	 */
	public static ArrayList eshsSertifikalari() throws Exception {
		ArrayList sertifikalar = new ArrayList();
		sertifikalar.add(eshs.kokSertifikasi().getEncoded());
		return sertifikalar;
	}
}
