package com.pelnovia.smyy.utils;

import com.pelnovia.x509.Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Sertifika doğrulama işlemlerini yapar.
 */
public class SertifikaFabrikasi {

	/**
	 * @param sertifika doğrulanacak sertifika
	 * @param ustSertifika sertifikayı verdiği düşünülen sertifika
	 * @return sertifikanın imzası üst sertifikanın açık anahtarıyla doğrulanıyorsa true
	 */
	public static boolean verifyCertificate(Certificate sertifika, Certificate ustSertifika) {
		try {
			return new X509CertificateHolder(sertifika.getEncoded()).isSignatureValid(
					new JcaContentVerifierProviderBuilder().build(new X509CertificateHolder(ustSertifika.getEncoded())));
		} catch (Exception exc) {
			return false;
		}
	}
}
