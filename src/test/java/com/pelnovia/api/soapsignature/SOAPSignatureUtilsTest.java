/*
 * Tests SOAPSignatureUtils end to end. Messages are parsed from strings, signed with a
 * PKCS#11-backed signer, written out, parsed again and verified against the ESHS root, so every
 * check runs on serialized bytes. Signers differ by device class and key label on the same
 * softhsm2 token, and verification runs with no certificate check, with OCSP or with CRL. Failures
 * are checked through the error code of SOAPSignatureException, or of OCSPException on the revoked
 * OCSP path. TestOrtami.kur must run first, because it creates the token, keys and ESHS server
 * that every test shares.
 */
package com.pelnovia.api.soapsignature;

import static com.pelnovia.api.soapsignature.SOAPSignatureUtils.CERTIFICATE_CHECK_CRL_IN_VERIFICATION;
import static com.pelnovia.api.soapsignature.SOAPSignatureUtils.CERTIFICATE_CHECK_OCSP_IN_VERIFICATION;
import static com.pelnovia.api.soapsignature.SOAPSignatureUtils.CERTIFICATE_NO_CHECK_IN_VERIFICATION;
import static com.pelnovia.api.soapsignature.SOAPSignatureUtils.SOAPSignAlternatives.SOAP_1_1_WithTimestamp;
import static com.pelnovia.api.soapsignature.SOAPSignatureUtils.SOAPSignAlternatives.SOAP_1_2_UsingBinarySecurityToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.api.OCSPException;
import com.pelnovia.api.cades.ImzaIslemNesnesi;
import com.pelnovia.api.hsm.LunaImzaIslemNesnesi;
import com.pelnovia.api.soapsignature.SOAPSignatureUtils.SOAPSignAlternatives;
import com.pelnovia.api.xades.NCipherP11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SOAPSignatureUtilsTest {

	static final String SOAP_1_1 = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Header/>"
			+ "<e:Body><m:islem xmlns:m=\"urn:ornek\">veri</m:islem></e:Body></e:Envelope>";

	/**
	 * The BinarySecurityToken variant needs the wsu:Timestamp inside wsse:Security: removing it
	 * makes signing fail with code 7. Body has no wsu:Id, so the signer adds Id-1 and the
	 * reference points to #Id-1.
	 */
	static final String SOAP_1_2 = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
			+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
			+ "<s:Header><wsse:Security><wsu:Timestamp wsu:Id=\"TS-1\"><wsu:Created>2026-12-16T00:00:00Z</wsu:Created>"
			+ "</wsu:Timestamp></wsse:Security></s:Header><s:Body><m:islem xmlns:m=\"urn:ornek\">veri</m:islem></s:Body>"
			+ "</s:Envelope>";

	/**
	 * kart is shared across tests, so a test that inspects per-instance state such as
	 * sonZamanDamgasiGirdisiAl builds its own signer.
	 */
	static SOAPSignatureUtils kart;
	static SOAPSignatureUtils dogrulayici;

	@BeforeAll
	static void kur() throws Exception {
		TestOrtami.kur();
		kart = imzalayici(new ImzaIslemNesnesi(TestOrtami.KUTUPHANE, TestOrtami.PIN));
		dogrulayici = new SOAPSignatureUtils(TestOrtami.eshsSertifikalari());
	}

	static SOAPSignatureUtils imzalayici(ImzaIslemNesnesi cihaz) {
		return new SOAPSignatureUtils(cihaz, TestOrtami.eshs.tsaAdresi(), TestOrtami.TSA_KULLANICI, TestOrtami.TSA_PAROLA);
	}

	@Test
	void soap11ZamanDamgasiylaImzalanirVeOcspIleDogrulanir() throws Exception {
		// A fresh signer is used because the last time-stamp input stays null until this instance
		// has signed once.
		SOAPSignatureUtils imzalayan = imzalayici(new ImzaIslemNesnesi(TestOrtami.KUTUPHANE, TestOrtami.PIN));
		assertNull(imzalayan.sonZamanDamgasiGirdisiAl());
		String imzali = imzala(imzalayan, SOAP_1_1, SOAP_1_1_WithTimestamp);
		// The bytes sent for time-stamping begin with the SignatureValue element, so the stamp
		// covers the signature value.
		assertTrue(new String(imzalayan.sonZamanDamgasiGirdisiAl(), StandardCharsets.UTF_8).startsWith("<SignatureValue"));
		assertTrue(imzali.contains("<EncapsulatedTimeStamp>"));
		assertTrue(dogrula(imzali, SOAP_1_1_WithTimestamp, CERTIFICATE_CHECK_OCSP_IN_VERIFICATION));
	}

	@Test
	void soap12BinarySecurityTokenIleImzalanirVeDogrulanir() throws Exception {
		String imzali = imzala(kart, SOAP_1_2, SOAP_1_2_UsingBinarySecurityToken);
		assertTrue(imzali.contains("<Reference URI=\"#Id-1\">"));
		assertTrue(dogrula(imzali, SOAP_1_2_UsingBinarySecurityToken, CERTIFICATE_NO_CHECK_IN_VERIFICATION));

		// An existing wsu:Id on Body is reused as the reference URI and not replaced.
		String govdeKimlikli = SOAP_1_2.replace("<s:Body>", "<s:Body wsu:Id=\"Body-1\">");
		imzali = imzala(kart, govdeKimlikli, SOAP_1_2_UsingBinarySecurityToken);
		assertTrue(imzali.contains("<Reference URI=\"#Body-1\">"));
		assertTrue(dogrula(imzali, SOAP_1_2_UsingBinarySecurityToken, CERTIFICATE_CHECK_CRL_IN_VERIFICATION));

		// Putting a newline between every pair of adjacent tags adds whitespace text nodes; the
		// next assertion shows they survive signing and the digest still verifies.
		String satirli = SOAP_1_2.replace("><", ">\n<");
		imzali = imzala(kart, satirli, SOAP_1_2_UsingBinarySecurityToken);
		assertTrue(imzali.contains("<s:Body wsu:Id=\"Id-1\">\n<m:islem"));
		assertTrue(dogrula(imzali, SOAP_1_2_UsingBinarySecurityToken, CERTIFICATE_NO_CHECK_IN_VERIFICATION));
	}

	@Test
	void lunaVeNCipherIleImzalanir() throws Exception {
		// Luna and nCipher both run on the one softhsm2 token and are told apart only by the key
		// labels created in TestOrtami.
		SOAPSignatureUtils luna = new SOAPSignatureUtils(new LunaImzaIslemNesnesi(TestOrtami.KUTUPHANE, TestOrtami.PIN, "luna"),
				TestOrtami.eshs.tsaAdresi(), TestOrtami.TSA_KULLANICI, TestOrtami.TSA_PAROLA);
		String imzali = imzala(luna, SOAP_1_2, SOAP_1_2_UsingBinarySecurityToken);
		assertTrue(dogrula(imzali, SOAP_1_2_UsingBinarySecurityToken, CERTIFICATE_CHECK_OCSP_IN_VERIFICATION));

		SOAPSignatureUtils ncipher = new SOAPSignatureUtils(new NCipherP11(TestOrtami.KUTUPHANE, TestOrtami.PIN, "ncipher"),
				TestOrtami.eshs.tsaAdresi(), TestOrtami.TSA_KULLANICI, TestOrtami.TSA_PAROLA);
		imzali = imzala(ncipher, SOAP_1_1, SOAP_1_1_WithTimestamp);
		assertTrue(dogrula(imzali, SOAP_1_1_WithTimestamp, CERTIFICATE_CHECK_OCSP_IN_VERIFICATION));
	}

	@Test
	void ozetAlgoritmalariSecilir() throws Exception {
		SOAPSignatureUtils imzalayan = imzalayici(new ImzaIslemNesnesi(TestOrtami.KUTUPHANE, TestOrtami.PIN));
		// The signature digest OID chosen here shows up as rsa-sha512 in SignatureMethod, and the
		// time-stamp OID as the token's message imprint algorithm.
		assertTrue(imzalayan.imzaOzetAlgoritmasiBelirle("2.16.840.1.101.3.4.2.3"));
		assertTrue(imzalayan.zamanDamgasiOzetAlgoritmasiBelirle("2.16.840.1.101.3.4.2.2"));
		// Whirlpool desteklenmez; önceki seçimler kalır
		assertFalse(imzalayan.imzaOzetAlgoritmasiBelirle("1.0.10118.3.0.55"));
		assertFalse(imzalayan.zamanDamgasiOzetAlgoritmasiBelirle("1.0.10118.3.0.55"));

		String imzali = imzala(imzalayan, SOAP_1_1, SOAP_1_1_WithTimestamp);
		assertTrue(imzali.contains("xmldsig-more#rsa-sha512"));
		// (?s) lets .* span newlines, so the Base64 is captured even if it is wrapped; the whole
		// text is replaced by group 1.
		String damga = imzali.replaceAll("(?s).*<EncapsulatedTimeStamp>(.*)</EncapsulatedTimeStamp>.*", "$1");
		assertEquals("2.16.840.1.101.3.4.2.2", new TimeStampToken(new CMSSignedData(Base64.getDecoder().decode(damga)))
				.getTimeStampInfo().getMessageImprintAlgOID().getId());
		assertTrue(dogrula(imzali, SOAP_1_1_WithTimestamp, CERTIFICATE_NO_CHECK_IN_VERIFICATION));
	}

	@Test
	void dogrulamaHataKodlari() throws Exception {
		// A raw list like the one from TestOrtami.eshsSertifikalari; three bytes are not a DER
		// certificate, so the constructor fails with code 3.
		ArrayList bozukSertifikalar = new ArrayList();
		bozukSertifikalar.add(new byte[] { 1, 2, 3 });
		assertEquals(3, kod(assertThrows(SOAPSignatureException.class, () -> new SOAPSignatureUtils(bozukSertifikalar))));

		// The unsigned template has no signature to find, which gives code 1.
		assertEquals(1, kod(assertThrows(SOAPSignatureException.class,
				() -> dogrula(SOAP_1_1, SOAP_1_1_WithTimestamp, CERTIFICATE_NO_CHECK_IN_VERIFICATION))));

		String imzali = imzala(kart, SOAP_1_2, SOAP_1_2_UsingBinarySecurityToken);
		// Changing the body text after signing breaks the reference digest, which gives code 2.
		assertEquals(2, kod(assertThrows(SOAPSignatureException.class, () -> dogrula(imzali.replace(">veri<", ">baska<"),
				SOAP_1_2_UsingBinarySecurityToken, CERTIFICATE_NO_CHECK_IN_VERIFICATION))));
		// 9 is none of the CERTIFICATE_* modes and is rejected with code 6.
		assertEquals(6, kod(assertThrows(SOAPSignatureException.class,
				() -> dogrula(imzali, SOAP_1_2_UsingBinarySecurityToken, 9))));

		// İmzacının sertifikasını vermemiş bir ESHS listesi
		ArrayList baskaEshs = new ArrayList();
		baskaEshs.add(new ImzaIslemNesnesi(TestOrtami.KUTUPHANE, TestOrtami.PIN).akilliKarttakiSertifikayiAl());
		assertEquals(5, kod(assertThrows(SOAPSignatureException.class, () -> new SOAPSignatureUtils(baskaEshs)
				.verifySOAPPart(oku(imzali, SOAP_1_2_UsingBinarySecurityToken), SOAP_1_2_UsingBinarySecurityToken,
						CERTIFICATE_NO_CHECK_IN_VERIFICATION))));

		// .* stays on one line, which here holds the whole Timestamp element; without that element
		// signing fails with code 7.
		assertEquals(7, kod(assertThrows(SOAPSignatureException.class, () -> imzala(kart,
				SOAP_1_2.replaceAll("<wsu:Timestamp.*</wsu:Timestamp>", ""), SOAP_1_2_UsingBinarySecurityToken))));
	}

	@Test
	void iptalEdilmisSertifikaReddedilir() throws Exception {
		// The serial of the iptal key is revoked in TestOrtami.kur. The OCSP check reports it as
		// OCSPException code 561, and the CRL check as SOAPSignatureException code 267.
		SOAPSignatureUtils iptal = new SOAPSignatureUtils(new LunaImzaIslemNesnesi(TestOrtami.KUTUPHANE, TestOrtami.PIN, "iptal"),
				TestOrtami.eshs.tsaAdresi(), TestOrtami.TSA_KULLANICI, TestOrtami.TSA_PAROLA);
		String imzali = imzala(iptal, SOAP_1_2, SOAP_1_2_UsingBinarySecurityToken);
		assertEquals(561, assertThrows(OCSPException.class,
				() -> dogrula(imzali, SOAP_1_2_UsingBinarySecurityToken, CERTIFICATE_CHECK_OCSP_IN_VERIFICATION)).getHataKodu());
		assertEquals(267, kod(assertThrows(SOAPSignatureException.class,
				() -> dogrula(imzali, SOAP_1_2_UsingBinarySecurityToken, CERTIFICATE_CHECK_CRL_IN_VERIFICATION))));
	}

	@Test
	void zamanDamgasiHatalari() throws Exception {
		// The ESHS server answers 401 to a wrong TSA password, so signing with a time stamp
		// throws.
		SOAPSignatureUtils yanlisParola = new SOAPSignatureUtils(new ImzaIslemNesnesi(TestOrtami.KUTUPHANE, TestOrtami.PIN),
				TestOrtami.eshs.tsaAdresi(), TestOrtami.TSA_KULLANICI, "yanlis");
		assertThrows(Exception.class, () -> imzala(yanlisParola, SOAP_1_1, SOAP_1_1_WithTimestamp));

		// Başka bir gövdenin imzasına alınan zaman damgası bu imzanın SignatureValue değerini kapsamaz
		String damga = "(?s)<EncapsulatedTimeStamp>.*</EncapsulatedTimeStamp>";
		String baskaDamga = imzala(kart, SOAP_1_1.replace(">veri<", ">baska<"), SOAP_1_1_WithTimestamp)
				.replaceAll("(?s).*(" + damga.substring(4) + ").*", "$1");
		String imzali = imzala(kart, SOAP_1_1, SOAP_1_1_WithTimestamp).replaceAll(damga, baskaDamga);
		// A time stamp that does not match the signature makes verifySOAPPart return false rather
		// than throw.
		assertFalse(dogrula(imzali, SOAP_1_1_WithTimestamp, CERTIFICATE_NO_CHECK_IN_VERIFICATION));
	}

	/**
	 * Mesajı imzalar, yazar ve alıcının alacağı baytları metin olarak döndürür.
	 */
	static String imzala(SOAPSignatureUtils imzalayan, String mesaj, SOAPSignAlternatives ssa) throws Exception {
		SOAPMessage soap = mesaj(mesaj, ssa);
		imzalayan.signSOAPPart(soap.getSOAPPart(), ssa);
		ByteArrayOutputStream cikti = new ByteArrayOutputStream();
		soap.writeTo(cikti);
		// toString(Charset) needs Java 10 or later.
		return cikti.toString(StandardCharsets.UTF_8);
	}

	static SOAPMessage mesaj(String metin, SOAPSignAlternatives ssa) throws Exception {
		// Only SOAP_1_1_WithTimestamp uses SOAP 1.1; every other variant is parsed as SOAP 1.2.
		String protokol = ssa == SOAP_1_1_WithTimestamp ? SOAPConstants.SOAP_1_1_PROTOCOL : SOAPConstants.SOAP_1_2_PROTOCOL;
		return MessageFactory.newInstance(protokol).createMessage(new MimeHeaders(),
				new ByteArrayInputStream(metin.getBytes(StandardCharsets.UTF_8)));
	}

	static SOAPPart oku(String metin, SOAPSignAlternatives ssa) throws Exception {
		return mesaj(metin, ssa).getSOAPPart();
	}

	static boolean dogrula(String metin, SOAPSignAlternatives ssa, int kontrol) throws Exception {
		// Verifies with the shared verifier, which trusts only the ESHS root; it returns the
		// result or throws SOAPSignatureException.
		return dogrulayici.verifySOAPPart(oku(metin, ssa), ssa, kontrol);
	}

	static int kod(Exception hata) {
		// The cast holds because assertThrows has already checked the exception type.
		return ((SOAPSignatureException) hata).getHataKodu();
	}
}
