package com.pelnovia.smyy.utils;

import com.pelnovia.x509.Certificate;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * OCSP sorgularını yapar.
 */
public class OCSPFabrikasi {

	/**
	 * Sertifikanın durumunu OCSP sunucusuna sorar.
	 *
	 * @param sertifika sorgulanacak sertifika
	 * @param ustSertifika sertifikayı veren sertifika
	 * @param adres OCSP sunucusunun adresi
	 * @param ozetOid sertifika kimliğinde kullanılacak özet algoritmasının OID değeri
	 * @return ilk elemanı sonuç kodu (Integer) olan Vector: 560 geçerli, 561 iptal edilmiş, 562 bilinmiyor,
	 * 554 yanıt başarısız ya da imzası doğrulanamadı
	 */
	public static Vector queryUsingOCSP(Certificate sertifika, Certificate ustSertifika, String adres, String ozetOid)
			throws Exception {

		X509CertificateHolder ust = new X509CertificateHolder(ustSertifika.getEncoded());
		CertificateID kimlik = new CertificateID(
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(ozetOid))),
				ust, new X509CertificateHolder(sertifika.getEncoded()).getSerialNumber());

		HttpURLConnection baglanti = (HttpURLConnection) new URL(adres).openConnection();
		baglanti.setDoOutput(true);
		baglanti.setRequestProperty("Content-Type", "application/ocsp-request");
		try (OutputStream cikis = baglanti.getOutputStream()) {
			cikis.write(new OCSPReqBuilder().addRequest(kimlik).build().getEncoded());
		}
		OCSPResp yanit = new OCSPResp(baglanti.getInputStream().readAllBytes());

		Vector sonuc = new Vector();
		sonuc.add(Integer.valueOf(sonucKodu(yanit, ust, kimlik)));
		return sonuc;
	}

	private static int sonucKodu(OCSPResp yanit, X509CertificateHolder ust, CertificateID kimlik) throws Exception {

		if (yanit.getStatus() != OCSPResp.SUCCESSFUL) {
			return 554;
		}

		// Yanıtı ya ESHS sertifikası ya da onun verdiği bir yanıtlayıcı sertifikası imzalamış olmalı
		BasicOCSPResp temelYanit = (BasicOCSPResp) yanit.getResponseObject();
		JcaContentVerifierProviderBuilder dogrulayici = new JcaContentVerifierProviderBuilder();
		X509CertificateHolder imzalayan = ust;
		for (X509CertificateHolder yanitlayici : temelYanit.getCerts()) {
			if (yanitlayici.isSignatureValid(dogrulayici.build(ust))) {
				imzalayan = yanitlayici;
			}
		}
		if (!temelYanit.isSignatureValid(dogrulayici.build(imzalayan))) {
			return 554;
		}

		for (SingleResp tekYanit : temelYanit.getResponses()) {
			if (tekYanit.getCertID().equals(kimlik)) {
				CertificateStatus durum = tekYanit.getCertStatus();
				return durum == CertificateStatus.GOOD ? 560 : durum instanceof RevokedStatus ? 561 : 562;
			}
		}
		return 562;
	}
}
