package com.pelnovia.x509;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * X.509 sertifikasıdır.
 */
public class Certificate {

	private org.bouncycastle.asn1.x509.Certificate yapi;

	/**
	 * @param ad sertifikanın adı
	 */
	public Certificate(String ad) {
	}

	/**
	 * @param veri DER kodlu sertifika
	 * @throws IllegalArgumentException sertifika çözümlenemezse
	 */
	public void decode(byte[] veri) {
		yapi = org.bouncycastle.asn1.x509.Certificate.getInstance(veri);
	}

	public byte[] getEncoded() throws IOException {
		return yapi.getEncoded(ASN1Encoding.DER);
	}

	public TBSCertificate gettbsCertificate() {
		return new TBSCertificate(yapi.getTBSCertificate());
	}
}
