/*
 * Runs the whole flow once against the local test environment, with one signer on the softhsm2
 * card that has time-stamp credentials and one verifier that trusts only the ESHS root. Each
 * message is signed and serialized with the test class's imzala and printed. It is then parsed
 * again with oku, so verification sees only the bytes a receiver would get.
 */
package com.pelnovia.api.soapsignature;

import static com.pelnovia.api.soapsignature.SOAPSignatureUtils.CERTIFICATE_CHECK_OCSP_IN_VERIFICATION;
import static com.pelnovia.api.soapsignature.SOAPSignatureUtils.SOAPSignAlternatives.SOAP_1_1_WithTimestamp;
import static com.pelnovia.api.soapsignature.SOAPSignatureUtils.SOAPSignAlternatives.SOAP_1_2_UsingBinarySecurityToken;

import com.pelnovia.api.cades.ImzaIslemNesnesi;

/**
 * Örnek: ESHS yedek sunucusunu ve softhsm2 belirtecini kurar, akıllı kartla bir SOAP 1.1 (zaman damgalı) ve bir
 * SOAP 1.2 (BinarySecurityToken) mesajı imzalar, yazdırır ve OCSP kontrolüyle doğrular.
 */
public class Ornek {

	public static void main(String[] args) throws Exception {
		TestOrtami.kur();
		SOAPSignatureUtils imzalayan = new SOAPSignatureUtils(new ImzaIslemNesnesi(TestOrtami.KUTUPHANE, TestOrtami.PIN),
				TestOrtami.eshs.tsaAdresi(), TestOrtami.TSA_KULLANICI, TestOrtami.TSA_PAROLA);
		SOAPSignatureUtils dogrulayan = new SOAPSignatureUtils(TestOrtami.eshsSertifikalari());

		String soap11 = SOAPSignatureUtilsTest.imzala(imzalayan, SOAPSignatureUtilsTest.SOAP_1_1, SOAP_1_1_WithTimestamp);
		System.out.println("İmzalı SOAP 1.1 mesajı:\n" + soap11 + "\n");
		String soap12 = SOAPSignatureUtilsTest.imzala(imzalayan, SOAPSignatureUtilsTest.SOAP_1_2,
				SOAP_1_2_UsingBinarySecurityToken);
		System.out.println("İmzalı SOAP 1.2 mesajı:\n" + soap12 + "\n");

		System.out.println("SOAP 1.1 doğrulama (OCSP): " + dogrulayan.verifySOAPPart(
				SOAPSignatureUtilsTest.oku(soap11, SOAP_1_1_WithTimestamp), SOAP_1_1_WithTimestamp,
				CERTIFICATE_CHECK_OCSP_IN_VERIFICATION));
		System.out.println("SOAP 1.2 doğrulama (OCSP): " + dogrulayan.verifySOAPPart(
				SOAPSignatureUtilsTest.oku(soap12, SOAP_1_2_UsingBinarySecurityToken), SOAP_1_2_UsingBinarySecurityToken,
				CERTIFICATE_CHECK_OCSP_IN_VERIFICATION));
		// Stops the ESHS HTTP server only after both OCSP checks, since they need its /ocsp
		// endpoint, whose address the signer certificates carry; an exception earlier skips this
		// call.
		TestOrtami.eshs.durdur();
	}
}
