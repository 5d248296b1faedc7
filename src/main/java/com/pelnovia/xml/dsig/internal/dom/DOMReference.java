package com.pelnovia.xml.dsig.internal.dom;

import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Element;

/**
 * Özeti alınacak hedef elemanı ve onun ID özniteliğini bilen Reference'tır.
 */
public final class DOMReference implements Reference {

	/**
	 * Santuario'nun Reference nesnesi
	 */
	private final Reference ic;

	private Element hedef;

	private String isimUzayi;

	private String yerelAd;

	/**
	 * Hedefte yoksa eklenecek ID özniteliği, yazıldığı gibi: önek:ad="değer"
	 */
	private String eksikOznitelik;

	DOMReference(Reference ic) {
		this.ic = ic;
	}

	/**
	 * @param hedef özeti alınacak eleman
	 * @param isimUzayi URI'nin gösterdiği ID özniteliğinin isim uzayı
	 * @param yerelAd ID özniteliğinin yerel adı
	 */
	public void setTargetElement(Element hedef, String isimUzayi, String yerelAd) {
		this.hedef = hedef;
		this.isimUzayi = isimUzayi;
		this.yerelAd = yerelAd;
	}

	/**
	 * @param oznitelik hedefte yoksa özet alınmadan önce eklenecek ID özniteliği, örneğin wsu:Id="Body-1"
	 */
	public void setMissingAttribute(String oznitelik) {
		this.eksikOznitelik = oznitelik;
	}

	/**
	 * Hedefe eksik ID özniteliğini ekler, hedefi bağlamda ID'siyle kaydeder.
	 *
	 * @return özeti alacak Santuario Reference nesnesi
	 */
	Reference hedefiKaydet(DOMCryptoContext baglam) {
		if (eksikOznitelik != null && !hedef.hasAttributeNS(isimUzayi, yerelAd)) {
			int esittir = eksikOznitelik.indexOf("=\"");
			hedef.setAttributeNS(isimUzayi, eksikOznitelik.substring(0, esittir),
					eksikOznitelik.substring(esittir + 2, eksikOznitelik.length() - 1));
		}
		baglam.setIdAttributeNS(hedef, isimUzayi, yerelAd);
		return ic;
	}

	public List<Transform> getTransforms() {
		return ic.getTransforms();
	}

	public DigestMethod getDigestMethod() {
		return ic.getDigestMethod();
	}

	public String getId() {
		return ic.getId();
	}

	public byte[] getDigestValue() {
		return ic.getDigestValue();
	}

	public byte[] getCalculatedDigestValue() {
		return ic.getCalculatedDigestValue();
	}

	public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
		return ic.validate(validateContext);
	}

	public Data getDereferencedData() {
		return ic.getDereferencedData();
	}

	public InputStream getDigestInputStream() {
		return ic.getDigestInputStream();
	}

	public String getURI() {
		return ic.getURI();
	}

	public String getType() {
		return ic.getType();
	}

	public boolean isFeatureSupported(String feature) {
		return ic.isFeatureSupported(feature);
	}
}
