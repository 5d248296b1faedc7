package com.pelnovia.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * X.509 sertifika iptal listesidir (CRL).
 */
public class CertificateList {

	private org.bouncycastle.asn1.x509.CertificateList yapi;

	/**
	 * @param ad listenin adı
	 */
	public CertificateList(String ad) {
	}

	/**
	 * @param veri DER kodlu liste
	 */
	public void decode(byte[] veri) {
		yapi = org.bouncycastle.asn1.x509.CertificateList.getInstance(veri);
	}

	public byte[] getEncoded() throws IOException {
		return yapi.getEncoded(ASN1Encoding.DER);
	}
}
