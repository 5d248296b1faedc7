/*
 * Collects certificates as ASN.1 elements in insertion order and DER-encodes them as one SEQUENCE;
 * the constructor's name argument is not stored.
 */
package com.pelnovia.asn1;

import com.pelnovia.x509.Certificate;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

/**
 * ASN.1 SEQUENCE yapısıdır; elemanlarını eklendikleri sırayla DER kodlar.
 */
public class Sequence {

	private final ASN1EncodableVector elemanlar = new ASN1EncodableVector();

	/**
	 * @param ad yapının adı
	 */
	public Sequence(String ad) {
	}

	public void addElement(Certificate eleman) throws IOException {
		// Re-parses the wrapper's DER bytes into a BouncyCastle Certificate so the vector holds
		// ASN.1 objects.
		elemanlar.add(org.bouncycastle.asn1.x509.Certificate.getInstance(eleman.getEncoded()));
	}

	public byte[] getEncoded() throws IOException {
		return new DERSequence(elemanlar).getEncoded();
	}
}
