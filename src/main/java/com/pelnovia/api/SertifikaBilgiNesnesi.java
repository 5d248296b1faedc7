/*
 * Parses a DER certificate and keeps it, then lists the URI entries of its CRL distribution points
 * extension; sertifikaYukle must run first, or the field stays null.
 */
package com.pelnovia.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Bir sertifikanın bilgilerini okur.
 */
public class SertifikaBilgiNesnesi {

	private X509CertificateHolder sertifika;

	/**
	 * @param veri DER kodlu sertifika
	 */
	public void sertifikaYukle(byte[] veri) throws IOException {
		sertifika = new X509CertificateHolder(veri);
	}

	/**
	 * @return CRL dağıtım noktaları eklentisindeki URI adresleri
	 */
	public String[] sertifikaCRLDagitimNoktalariListesiAl() {
		List<String> adresler = new ArrayList<String>();
		CRLDistPoint noktalar = CRLDistPoint.fromExtensions(sertifika.getExtensions());
		if (noktalar != null) {
			for (DistributionPoint nokta : noktalar.getDistributionPoints()) {
				DistributionPointName ad = nokta.getDistributionPoint();
				// Distribution points named by a relative name, or with no name at all, are
				// skipped.
				if (ad != null && ad.getType() == DistributionPointName.FULL_NAME) {
					for (GeneralName genelAd : GeneralNames.getInstance(ad.getName()).getNames()) {
						// Other name kinds, such as directory names, are left out.
						if (genelAd.getTagNo() == GeneralName.uniformResourceIdentifier) {
							adresler.add(ASN1IA5String.getInstance(genelAd.getName()).getString());
						}
					}
				}
			}
		}
		// Without the extension or any URI entry the result is an empty array, not null.
		return adresler.toArray(new String[0]);
	}
}
