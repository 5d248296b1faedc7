/*
 * Wraps the to-be-signed part of a certificate and exposes its extensions through the Extensions
 * wrapper.
 */
package com.pelnovia.x509;

/**
 * Sertifikanın imzalanan kısmıdır.
 */
public class TBSCertificate {

	private final org.bouncycastle.asn1.x509.TBSCertificate yapi;

	TBSCertificate(org.bouncycastle.asn1.x509.TBSCertificate yapi) {
		this.yapi = yapi;
	}

	public Extensions getextensions() {
		// For a certificate without extensions this wraps null, and getExtensionByOID then returns
		// null.
		return new Extensions(yapi.getExtensions());
	}
}
