/*
 * Picks the public key that checks an XML signature from its KeyInfo, and keeps the signer
 * certificate it found in a field, so sertifikaAl reports the outcome of the most recent select
 * call. select walks the KeyInfo entries in order. A DOM entry is treated as a
 * SecurityTokenReference and resolved by belirtectekiSertifika, which looks up a
 * BinarySecurityToken by wsu:Id in the same document and takes the first certificate of its
 * PkiPath.
 */
package com.pelnovia.api.xades;

import com.pelnovia.smyy.utils.Base64;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * İmzayı doğrulayacak açık anahtarı KeyInfo içinden seçer: X509Data, KeyValue ya da aynı belgedeki
 * wsse:BinarySecurityToken (PkiPath) elemanını gösteren wsse:SecurityTokenReference. Bulunan sertifikayı saklar.
 */
public class X509KeySelector extends KeySelector {

	private static final String WSSE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/**
	 * İmzacının son seçimde bulunan sertifikası
	 */
	private X509Certificate sertifika;

	public KeySelectorResult select(KeyInfo anahtarBilgisi, Purpose amac, AlgorithmMethod yontem, XMLCryptoContext baglam)
			throws KeySelectorException {

		if (anahtarBilgisi == null) {
			throw new KeySelectorException("KeyInfo bulunamadı");
		}
		Key anahtar = null;
		try {
			for (Object icerik : anahtarBilgisi.getContent()) {
				if (icerik instanceof X509Data) {
					for (Object veri : ((X509Data) icerik).getContent()) {
						if (veri instanceof X509Certificate) {
							sertifika = (X509Certificate) veri;
						}
					}
				} else if (icerik instanceof KeyValue) {
					anahtar = ((KeyValue) icerik).getPublicKey();
				} else if (icerik instanceof DOMStructure) {
					// A reference with no Reference child or no matching token yields null, which
					// replaces any certificate read from an earlier entry.
					sertifika = belirtectekiSertifika((Element) ((DOMStructure) icerik).getNode());
				}
			}
		} catch (Exception exc) {
			// Cast and parse errors are rethrown wrapped as KeySelectorException, including a DOM
			// node that is not an Element or bad Base64 or PkiPath data.
			throw new KeySelectorException(exc);
		}
		// A found certificate's key replaces any KeyValue key, whatever their order in KeyInfo.
		if (sertifika != null) {
			anahtar = sertifika.getPublicKey();
		}
		if (anahtar == null) {
			throw new KeySelectorException("Doğrulama anahtarı bulunamadı");
		}
		Key secilen = anahtar;
		// The lambda implements getKey, the single method of KeySelectorResult; it captures a
		// final copy of the key.
		return () -> secilen;
	}

	/**
	 * @return imzacının sertifikası, bulunamadıysa null
	 */
	public X509Certificate sertifikaAl() {
		return sertifika;
	}

	/**
	 * SecurityTokenReference'ın gösterdiği BinarySecurityToken içindeki PkiPath'ten imzacı sertifikasını çözer.
	 */
	private static X509Certificate belirtectekiSertifika(Element referans) throws Exception {
		NodeList referanslar = referans.getElementsByTagNameNS(WSSE_URI, "Reference");
		if (referanslar.getLength() == 0) {
			return null;
		}
		// The URI is a same-document fragment, so substring(1) drops the leading '#': "#X509-1"
		// becomes "X509-1".
		String kimlik = ((Element) referanslar.item(0)).getAttribute("URI").substring(1);
		NodeList belirtecler = referans.getOwnerDocument().getElementsByTagNameNS(WSSE_URI, "BinarySecurityToken");
		for (int i = 0; i < belirtecler.getLength(); i++) {
			Element belirtec = (Element) belirtecler.item(i);
			if (kimlik.equals(belirtec.getAttributeNS(WSU_URI, "Id"))) {
				// Only the first certificate of the decoded path is returned, taken as the
				// signer's.
				return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertPath(
						new ByteArrayInputStream(new Base64().decode(belirtec.getTextContent())), "PkiPath")
						.getCertificates().get(0);
			}
		}
		return null;
	}
}
