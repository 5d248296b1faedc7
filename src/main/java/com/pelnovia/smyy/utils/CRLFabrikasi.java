package com.pelnovia.smyy.utils;

import com.pelnovia.x509.Certificate;
import com.pelnovia.x509.CertificateList;

import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Sertifika iptal listesi (CRL) işlemlerini yapar.
 */
public class CRLFabrikasi {

	/**
	 * @param crl doğrulanacak liste
	 * @param ustSertifika listeyi yayımlayan sertifika
	 * @return listenin imzası üst sertifikanın açık anahtarıyla doğrulanıyorsa true
	 */
	public static boolean verifyCRL(CertificateList crl, Certificate ustSertifika) {
		try {
			return new X509CRLHolder(crl.getEncoded()).isSignatureValid(
					new JcaContentVerifierProviderBuilder().build(new X509CertificateHolder(ustSertifika.getEncoded())));
		} catch (Exception exc) {
			return false;
		}
	}

	/**
	 * @param sertifika aranacak sertifika
	 * @param crl iptal listesi
	 * @return sertifikanın listedeki iptal kaydı, listede yoksa null
	 */
	public static X509CRLEntryHolder isCertificateInCRL(Certificate sertifika, CertificateList crl) throws Exception {
		return new X509CRLHolder(crl.getEncoded()).getRevokedCertificate(
				new X509CertificateHolder(sertifika.getEncoded()).getSerialNumber());
	}
}
