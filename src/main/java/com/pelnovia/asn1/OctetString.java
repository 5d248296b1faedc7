package com.pelnovia.asn1;

/**
 * ASN.1 OCTET STRING değeridir.
 */
public class OctetString {

	private final byte[] deger;

	public OctetString(byte[] deger) {
		this.deger = deger;
	}

	/**
	 * @return byte dizisi
	 */
	public Object getValue() {
		return deger;
	}
}
