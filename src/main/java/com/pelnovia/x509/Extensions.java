package com.pelnovia.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Sertifika eklentileri listesidir.
 */
public class Extensions {

	private final org.bouncycastle.asn1.x509.Extensions yapi;

	Extensions(org.bouncycastle.asn1.x509.Extensions yapi) {
		this.yapi = yapi;
	}

	/**
	 * @param oid eklentinin OID değeri
	 * @return eklenti, yoksa null
	 */
	public Extension getExtensionByOID(String oid) {
		org.bouncycastle.asn1.x509.Extension eklenti = yapi == null ? null : yapi.getExtension(new ASN1ObjectIdentifier(oid));
		return eklenti == null ? null : new Extension(eklenti);
	}
}
