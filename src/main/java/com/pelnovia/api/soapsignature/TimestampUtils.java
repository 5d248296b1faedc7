package com.pelnovia.api.soapsignature;

import com.pelnovia.smyy.utils.Base64;
import com.pelnovia.smyy.utils.SertifikaFabrikasi;
import com.pelnovia.x509.Certificate;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.xml.crypto.dsig.XMLSignature;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XAdES imza zaman damgasını (SignatureTimeStamp) RFC 3161 zaman damgası sunucusundan alır ve doğrular.
 * Zaman damgasının girdisi, SignatureValue elemanının kapsayıcı (inclusive) C14N ile kanonik hâlidir.
 */
public class TimestampUtils {

	private static final String XADES_URI = "http://uri.etsi.org/01903/v1.3.2#";

	static {
		org.apache.xml.security.Init.init();
	}

	/**
	 * Zaman damgası isteğinde kullanılan özet algoritmasının OID değeri; varsayılan SHA-256.
	 */
	private static String ozetAlgoritmasi = "2.16.840.1.101.3.4.2.1";

	/**
	 * Son alınan zaman damgasının girdisi
	 */
	private static byte[] sonGirdi;

	/**
	 * @param oid zaman damgası isteğinde kullanılacak özet algoritmasının OID değeri
	 */
	public static void setTimestampHashAlgorithm(String oid) {
		ozetAlgoritmasi = oid;
	}

	/**
	 * @return son alınan zaman damgasının kanonik girdisi
	 */
	public static byte[] getTimestampInputFromLastOperation() {
		return sonGirdi;
	}

	/**
	 * SignatureValue için zaman damgası alır.
	 *
	 * @param imzaDegeri SignatureValue elemanı
	 * @param adres zaman damgası sunucusunun adresi
	 * @param kullanici sunucu kullanıcı adı; null ise kimlik doğrulaması yapılmaz
	 * @param parola sunucu parolası
	 * @return Object / QualifyingProperties / UnsignedProperties / UnsignedSignatureProperties / SignatureTimeStamp /
	 * EncapsulatedTimeStamp elemanları
	 */
	public static Node formXAdESTimestamp(Node imzaDegeri, String adres, String kullanici, String parola) throws Exception {

		byte[] girdi = kanonikYap(imzaDegeri);
		TimeStampRequestGenerator istekUretici = new TimeStampRequestGenerator();
		istekUretici.setCertReq(true);
		TimeStampRequest istek = istekUretici.generate(new ASN1ObjectIdentifier(ozetAlgoritmasi),
				MessageDigest.getInstance(ozetAlgoritmasi).digest(girdi), BigInteger.valueOf(System.nanoTime()));

		HttpURLConnection baglanti = (HttpURLConnection) new URL(adres).openConnection();
		baglanti.setDoOutput(true);
		baglanti.setRequestProperty("Content-Type", "application/timestamp-query");
		if (kullanici != null) {
			baglanti.setRequestProperty("Authorization", "Basic " + new Base64().encodeToString(
					(kullanici + ":" + parola).getBytes(StandardCharsets.UTF_8), false));
		}
		try (OutputStream cikis = baglanti.getOutputStream()) {
			cikis.write(istek.getEncoded());
		}
		TimeStampResponse yanit = new TimeStampResponse(baglanti.getInputStream().readAllBytes());
		yanit.validate(istek);
		if (yanit.getTimeStampToken() == null) {
			throw new TSPException("Zaman damgası alınamadı: " + yanit.getStatusString());
		}
		sonGirdi = girdi;

		Element nesne = imzaDegeri.getOwnerDocument().createElementNS(XMLSignature.XMLNS, "Object");
		Element ozellikler = ekle(nesne, "QualifyingProperties");
		ozellikler.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XADES_URI);
		ozellikler.setAttribute("Target", "#" + ((Element) imzaDegeri.getParentNode()).getAttribute("Id"));
		Element damga = ekle(ekle(ekle(ekle(ozellikler, "UnsignedProperties"), "UnsignedSignatureProperties"),
				"SignatureTimeStamp"), "EncapsulatedTimeStamp");
		damga.setTextContent(new Base64().encodeToString(yanit.getTimeStampToken().getEncoded(), false));
		return nesne;
	}

	/**
	 * İmzadaki zaman damgasını doğrular.
	 *
	 * @param eshsSertifikalari zaman damgası sunucusunun sertifikasını vermiş olabilecek ESHS sertifikaları
	 * @param imza Signature elemanı
	 * @return damganın imzası geçerli, sunucu sertifikası ESHS sertifikalarından biri tarafından verilmiş ve
	 * damgadaki özet SignatureValue ile uyumluysa true
	 */
	public static boolean verifyXAdESTimestamp(Certificate[] eshsSertifikalari, Node imza) {

		try {
			Element imzaElemani = (Element) imza;
			byte[] girdi = kanonikYap(imzaElemani.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0));
			TimeStampToken damga = new TimeStampToken(new CMSSignedData(new Base64().decode(
					imzaElemani.getElementsByTagNameNS(XADES_URI, "EncapsulatedTimeStamp").item(0).getTextContent())));

			X509CertificateHolder tsaSertifikasi = (X509CertificateHolder) damga.getCertificates().getMatches(damga.getSID())
					.iterator().next();
			damga.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaSertifikasi));

			Certificate tsa = new Certificate("tsaCert");
			tsa.decode(tsaSertifikasi.getEncoded());
			boolean eshsVerdi = false;
			for (Certificate eshsSertifikasi : eshsSertifikalari) {
				eshsVerdi |= SertifikaFabrikasi.verifyCertificate(tsa, eshsSertifikasi);
			}

			TimeStampTokenInfo bilgi = damga.getTimeStampInfo();
			return eshsVerdi && Arrays.equals(bilgi.getMessageImprintDigest(),
					MessageDigest.getInstance(bilgi.getMessageImprintAlgOID().getId()).digest(girdi));

		} catch (Exception exc) {
			exc.printStackTrace();
			return false;
		}
	}

	private static byte[] kanonikYap(Node dugum) throws Exception {
		ByteArrayOutputStream cikti = new ByteArrayOutputStream();
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(dugum, cikti);
		return cikti.toByteArray();
	}

	private static Element ekle(Element ust, String ad) {
		Element eleman = ust.getOwnerDocument().createElementNS(XADES_URI, ad);
		ust.appendChild(eleman);
		return eleman;
	}
}
