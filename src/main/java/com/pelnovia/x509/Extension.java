package com.pelnovia.x509;

import com.pelnovia.asn1.OctetString;

/**
 * Sertifika eklentisidir.
 */
public class Extension {

	private final org.bouncycastle.asn1.x509.Extension yapi;

	Extension(org.bouncycastle.asn1.x509.Extension yapi) {
		this.yapi = yapi;
	}

	/**
	 * @return eklentinin DER kodlu değerini taşıyan OCTET STRING
	 */
	public OctetString getextnValue() {
		return new OctetString(yapi.getExtnValue().getOctets());
	}
}
