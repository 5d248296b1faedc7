package com.pelnovia.asn1;

/**
 * ASN.1 OBJECT IDENTIFIER değeridir.
 */
public class ObjectIdentifier {

	private final String deger;

	public ObjectIdentifier(String deger) {
		this.deger = deger;
	}

	/**
	 * @return noktalı OID metni
	 */
	public Object getValue() {
		return deger;
	}
}
