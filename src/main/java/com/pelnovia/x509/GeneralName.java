package com.pelnovia.x509;

import org.bouncycastle.asn1.ASN1IA5String;

/**
 * X.509 genel adıdır.
 */
public class GeneralName {

	private final org.bouncycastle.asn1.x509.GeneralName yapi;

	GeneralName(org.bouncycastle.asn1.x509.GeneralName yapi) {
		this.yapi = yapi;
	}

	/**
	 * @return ad bir URI ise URI, değilse null
	 */
	public String getURI() {
		return yapi.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier
				? ASN1IA5String.getInstance(yapi.getName()).getString() : null;
	}
}
