/*
 * Wraps a BouncyCastle access description and returns its method OID as dotted text and its
 * location as a GeneralName wrapper, each built anew per call.
 */
package com.pelnovia.x509;

import com.pelnovia.asn1.ObjectIdentifier;

/**
 * Erişim yöntemi ve adresinden oluşan erişim tanımıdır.
 */
public class AccessDescription {

	private final org.bouncycastle.asn1.x509.AccessDescription yapi;

	AccessDescription(org.bouncycastle.asn1.x509.AccessDescription yapi) {
		this.yapi = yapi;
	}

	public ObjectIdentifier getAccessMethod() {
		return new ObjectIdentifier(yapi.getAccessMethod().getId());
	}

	public GeneralName getAccessLocation() {
		return new GeneralName(yapi.getAccessLocation());
	}
}
