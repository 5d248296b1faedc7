package com.pelnovia.xml.dsig.internal.dom;

import com.pelnovia.api.cades.ImzaIslemNesnesi;
import com.pelnovia.api.hsm.LunaImzaIslemNesnesi;
import com.pelnovia.api.xades.NCipherP11;
import com.pelnovia.api.xades.X509KeySelector;
import com.pelnovia.x509.Certificate;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;

/**
 * XML imzasıdır. İmzayı seçilen cihaz (Luna, nCipher ya da akıllı kart) atar; doğrulamada referanslar hedef
 * elemanların ID öznitelikleriyle çözülür.
 */
public final class DOMXMLSignature implements XMLSignature {

	/**
	 * Santuario'nun XMLSignature nesnesi
	 */
	private XMLSignature ic;

	/**
	 * Doğrulamadaki hedef elemanlar: eleman, "isimUzayı;yerelAd" biçiminde ID özniteliği
	 */
	private Map<Object, String> hedefler = new HashMap<Object, String>();

	private PrivateKey cihazAnahtari;

	private Provider cihazSaglayicisi;

	private KeySelector anahtarSecici;

	DOMXMLSignature(XMLSignature ic) {
		this.ic = ic;
	}

	public void setLunaImzaIslemNesnesi(LunaImzaIslemNesnesi lin) throws GeneralSecurityException {
		cihazSec(lin, lin.etiketAl());
	}

	public void setNCipherP11(NCipherP11 np11) throws GeneralSecurityException {
		cihazSec(np11, np11.etiketAl());
	}

	/**
	 * @param anahtarId okuyucudaki kartta imzalamada kullanılacak anahtarın kimliği
	 */
	public void setAkilliKartKeyId(byte[] anahtarId) throws GeneralSecurityException {
		cihazSec(ImzaIslemNesnesi.okuyucudakiKart(), new String(anahtarId, StandardCharsets.UTF_8));
	}

	private void cihazSec(ImzaIslemNesnesi cihaz, String etiket) throws GeneralSecurityException {
		cihazAnahtari = cihaz.anahtarAl(etiket);
		cihazSaglayicisi = cihaz.saglayiciAl();
	}

	/**
	 * @param hedef doğrulamada referansın gösterdiği eleman
	 * @param isimUzayi ID özniteliğinin isim uzayı
	 * @param yerelAd ID özniteliğinin yerel adı
	 */
	public void setTargetElement(Element hedef, String isimUzayi, String yerelAd) {
		hedefler.put(hedef, isimUzayi + ";" + yerelAd);
	}

	/**
	 * @param hedefler doğrulamadaki hedef elemanlar: eleman, "isimUzayı;yerelAd" biçiminde ID özniteliği
	 */
	public void setVerifTargetElementsMap(Map<Object, String> hedefler) {
		this.hedefler = hedefler;
	}

	/**
	 * @return doğrulamada X509KeySelector'ün bulduğu imzacı sertifikası
	 */
	public Certificate getCertificateTBR() throws Exception {
		Certificate sertifika = new Certificate("signerCert");
		sertifika.decode(((X509KeySelector) anahtarSecici).sertifikaAl().getEncoded());
		return sertifika;
	}

	/**
	 * Referansların hedeflerini bağlama kaydeder, imzayı bağlamın ebeveyninin son çocuğu olarak ekler ve
	 * SignedInfo'yu seçilen cihazla imzalar.
	 */
	public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
		DOMCryptoContext baglam = (DOMCryptoContext) signContext;
		SignedInfo si = ic.getSignedInfo();
		List<Reference> referanslar = new ArrayList<Reference>();
		for (Object referans : si.getReferences()) {
			referanslar.add(((DOMReference) referans).hedefiKaydet(baglam));
		}
		ic = DOMXMLSignatureFactory.SANTUARIO.newXMLSignature(
				DOMXMLSignatureFactory.SANTUARIO.newSignedInfo(si.getCanonicalizationMethod(), si.getSignatureMethod(),
						referanslar, si.getId()),
				ic.getKeyInfo(), ic.getObjects(), ic.getId(), ic.getSignatureValue().getId());
		baglam.setKeySelector(KeySelector.singletonKeySelector(cihazAnahtari));
		baglam.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", cihazSaglayicisi);
		ic.sign(signContext);
	}

	/**
	 * Referansları hedef elemanlara çözerek özetlerini, ardından SignatureValue'yu anahtar seçicinin anahtarıyla
	 * doğrular. Çözülemeyen referans false döndürür.
	 */
	public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
		for (Map.Entry<Object, String> hedef : hedefler.entrySet()) {
			String[] ad = hedef.getValue().split(";");
			Element eleman = (Element) hedef.getKey();
			if (eleman.hasAttributeNS(ad[0], ad[1])) {
				((DOMCryptoContext) validateContext).setIdAttributeNS(eleman, ad[0], ad[1]);
			}
		}
		anahtarSecici = validateContext.getKeySelector();
		try {
			return ic.validate(validateContext);
		} catch (XMLSignatureException exc) {
			exc.printStackTrace();
			return false;
		}
	}

	public KeyInfo getKeyInfo() {
		return ic.getKeyInfo();
	}

	public SignedInfo getSignedInfo() {
		return ic.getSignedInfo();
	}

	public List<XMLObject> getObjects() {
		return ic.getObjects();
	}

	public String getId() {
		return ic.getId();
	}

	public SignatureValue getSignatureValue() {
		return ic.getSignatureValue();
	}

	public KeySelectorResult getKeySelectorResult() {
		return ic.getKeySelectorResult();
	}

	public boolean isFeatureSupported(String feature) {
		return ic.isFeatureSupported(feature);
	}
}
