package com.pelnovia.x509;

import java.util.Vector;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

/**
 * Yetkili bilgi erişimi (authorityInfoAccess) eklentisinin değeridir.
 */
public class AuthorityInfoAccessSyntax {

	private AuthorityInformationAccess yapi;

	/**
	 * @param veri eklentinin DER kodlu değeri
	 */
	public void decodeExtVal(byte[] veri) {
		yapi = AuthorityInformationAccess.getInstance(veri);
	}

	/**
	 * @return AccessDescription elemanları
	 */
	public Vector getAccessDescriptions() {
		Vector erisimler = new Vector();
		for (org.bouncycastle.asn1.x509.AccessDescription erisim : yapi.getAccessDescriptions()) {
			erisimler.add(new AccessDescription(erisim));
		}
		return erisimler;
	}
}
