/*
 * Yedek (stand-in): ESHS'nin (elektronik sertifika hizmet sağlayıcısı) OCSP yanıtlayıcısı, CRL dağıtım noktası ve
 * zaman damgası sunucusu yerine 127.0.0.1'de boş bir portta çalışan küçük sunucu. Kök ve TSA sertifikalarını üretir,
 * imzacı sertifikası verir, bir iptal listesi tutar; OCSP yanıtlarını, CRL'yi ve zaman damgalarını BouncyCastle ile
 * gerçekten üretip imzalar.
 */
package eshs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class EshsSunucusu {

	private static final X500Name KOK_ADI = new X500Name("CN=Test ESHS Kok");

	private final AtomicLong seriNo = new AtomicLong();
	private final Set<BigInteger> verilenler = ConcurrentHashMap.newKeySet();
	private final Set<BigInteger> iptaller = ConcurrentHashMap.newKeySet();
	private final KeyPair kokAnahtari = anahtarUret();
	private final KeyPair tsaAnahtari = anahtarUret();
	private final X509Certificate kokSertifikasi;
	private final X509Certificate tsaSertifikasi;
	private final HttpServer sunucu;
	private final String adres;

	/**
	 * Sertifikaları üretir ve sunucuyu başlatır; zaman damgası yalnız bu kullanıcı ve parolayla verilir.
	 */
	public EshsSunucusu(String tsaKullanici, String tsaParola) throws Exception {
		kokSertifikasi = ver("Test ESHS Kok", kokAnahtari.getPublic(),
				new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));
		tsaSertifikasi = ver("Test ESHS Zaman Damgasi", tsaAnahtari.getPublic(), new Extension(Extension.extendedKeyUsage,
				true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
		String yetki = "Basic " + Base64.getEncoder().encodeToString((tsaKullanici + ":" + tsaParola)
				.getBytes(StandardCharsets.UTF_8));
		sunucu = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		adres = "http://127.0.0.1:" + sunucu.getAddress().getPort();
		baglam("/ocsp", istek -> ocspYaniti(new OCSPReq(istek.getRequestBody().readAllBytes())));
		baglam("/crl", istek -> crl());
		baglam("/tsa", istek -> yetki.equals(istek.getRequestHeaders().getFirst("Authorization"))
				? zamanDamgasi(new TimeStampRequest(istek.getRequestBody().readAllBytes())) : null);
		sunucu.start();
	}

	public X509Certificate kokSertifikasi() {
		return kokSertifikasi;
	}

	/**
	 * @return zaman damgası sunucusunun adresi
	 */
	public String tsaAdresi() {
		return adres + "/tsa";
	}

	/**
	 * AuthorityInfoAccess'inde OCSP adresini, CRLDistributionPoints'inde CRL adresini taşıyan imzacı sertifikası verir.
	 */
	public X509Certificate imzaciSertifikasiVer(String ad, PublicKey anahtar) throws Exception {
		GeneralName crlAdresi = new GeneralName(GeneralName.uniformResourceIdentifier, adres + "/crl");
		return ver(ad, anahtar,
				new Extension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
						AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, adres + "/ocsp")))
						.getEncoded()),
				new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
						new DistributionPoint(new DistributionPointName(new GeneralNames(crlAdresi)), null, null) })
						.getEncoded()));
	}

	public void iptalEt(BigInteger seri) {
		iptaller.add(seri);
	}

	public void durdur() {
		sunucu.stop(0);
	}

	private X509Certificate ver(String ad, PublicKey anahtar, Extension... eklentiler) throws Exception {
		long simdi = System.currentTimeMillis();
		BigInteger seri = BigInteger.valueOf(seriNo.incrementAndGet());
		JcaX509v3CertificateBuilder sertifika = new JcaX509v3CertificateBuilder(KOK_ADI, seri, new Date(simdi - 3600000L),
				new Date(simdi + 86400000L), new X500Name("CN=" + ad), anahtar);
		for (Extension eklenti : eklentiler) {
			sertifika.addExtension(eklenti);
		}
		verilenler.add(seri);
		return new JcaX509CertificateConverter().getCertificate(sertifika.build(imzalayici(kokAnahtari)));
	}

	private byte[] ocspYaniti(OCSPReq soru) throws Exception {
		X509CertificateHolder kok = new X509CertificateHolder(kokSertifikasi.getEncoded());
		BasicOCSPRespBuilder yanit = new BasicOCSPRespBuilder(new RespID(kok.getSubject()));
		for (Req istek : soru.getRequestList()) {
			CertificateID kimlik = istek.getCertID();
			BigInteger seri = kimlik.getSerialNumber();
			yanit.addResponse(kimlik, !kimlik.matchesIssuer(kok, new JcaDigestCalculatorProviderBuilder().build())
					|| !verilenler.contains(seri) ? new UnknownStatus()
					: iptaller.contains(seri) ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, yanit.build(imzalayici(kokAnahtari), null, new Date()))
				.getEncoded();
	}

	private byte[] crl() throws Exception {
		X509v2CRLBuilder liste = new X509v2CRLBuilder(KOK_ADI, new Date());
		liste.setNextUpdate(new Date(System.currentTimeMillis() + 3600000L));
		for (BigInteger seri : iptaller) {
			// Revocation dates are the time of each request, here and in OCSP answers, whereas a
			// real CA records a fixed date when a certificate is revoked.
			liste.addCRLEntry(seri, new Date(), CRLReason.keyCompromise);
		}
		return liste.build(imzalayici(kokAnahtari)).getEncoded();
	}

	private byte[] zamanDamgasi(TimeStampRequest soru) throws Exception {
		TimeStampTokenGenerator damga = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", tsaAnahtari.getPrivate(), tsaSertifikasi),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		damga.addCertificates(new JcaCertStore(List.of(tsaSertifikasi)));
		return new TimeStampResponseGenerator(damga, TSPAlgorithms.ALLOWED)
				.generate(soru, BigInteger.valueOf(seriNo.incrementAndGet()), new Date()).getEncoded();
	}

	private static ContentSigner imzalayici(KeyPair anahtar) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(anahtar.getPrivate());
	}

	private static KeyPair anahtarUret() {
		try {
			KeyPairGenerator uretici = KeyPairGenerator.getInstance("RSA");
			uretici.initialize(2048);
			return uretici.generateKeyPair();
		} catch (Exception exc) {
			throw new IllegalStateException(exc);
		}
	}

	private interface Islem {
		byte[] yanit(HttpExchange istek) throws Exception;
	}

	/**
	 * İşlemin yanıtını 200 ile, null yanıtı 401 ile, hatayı 500 ile döndüren bağlamı ekler.
	 */
	private void baglam(String yol, Islem islem) {
		sunucu.createContext(yol, istek -> {
			try {
				byte[] yanit = islem.yanit(istek);
				// A 401 here carries no WWW-Authenticate header, although HTTP requires one on 401
				// responses.
				istek.sendResponseHeaders(yanit == null ? 401 : 200, yanit == null ? -1 : yanit.length);
				if (yanit != null) {
					istek.getResponseBody().write(yanit);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				istek.sendResponseHeaders(500, -1);
			}
			istek.close();
		});
	}
}
