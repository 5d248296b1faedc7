package com.pelnovia.api.soapsignature;

import com.pelnovia.api.OCSPException;
import com.pelnovia.api.SertifikaBilgiNesnesi;
import com.pelnovia.api.cades.ImzaIslemNesnesi;
import com.pelnovia.api.hsm.LunaImzaIslemNesnesi;
import com.pelnovia.api.xades.NCipherP11;
import com.pelnovia.api.xades.X509KeySelector;
import com.pelnovia.asn1.Sequence;
import com.pelnovia.smyy.utils.Base64;
import com.pelnovia.smyy.utils.CRLFabrikasi;
import com.pelnovia.smyy.utils.EmptyRSAPrivateKey;
import com.pelnovia.smyy.utils.HashFabrikasi;
import com.pelnovia.smyy.utils.OCSPFabrikasi;
import com.pelnovia.smyy.utils.SertifikaFabrikasi;
import com.pelnovia.x509.AccessDescription;
import com.pelnovia.x509.AuthorityInfoAccessSyntax;
import com.pelnovia.x509.Certificate;
import com.pelnovia.x509.CertificateList;
import com.pelnovia.x509.Extension;
import com.pelnovia.x509.Extensions;
import com.pelnovia.xml.dsig.internal.dom.DOMReference;
import com.pelnovia.xml.dsig.internal.dom.DOMXMLSignature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Bu sınıf SOAP mesajlarının imzalama ve doğrulama işlemlerini gerçekleştirir.
 * <br>
 * Hem SOAP 1.1 hem de SOAP 1.2 standartlarıyla imzalama ve doğrulama yapabilmek için SOAPSignAlternatives isimli bir enum türü tanımlanmıştır ve imzalama ve doğrulama metotlarına ikinci parametre olarak geçilmesi gerekmektedir. Geçilen enum değerine göre farklı imzalama senaryoları ile çalışılır.
 */
public class SOAPSignatureUtils {
	
	/**
	 * SOAPSignAlternatives enum tipinde tanımlı değerleridir:<br><br>
	 * 
	 * - SOAP_1_1_WithTimestamp : SOAP mesajı 1.1 standardında, imza içinde zaman damgası olacak şekilde imzalanır.<br>
	 * - SOAP_1_2_UsingBinarySecurityToken : SOAP mesajı 1.2 standardında, Header kısmında WSS Security Binary Security Token elemanı olacak şekilde imzalanır.<br><br>
	 * 
	 */
	public enum SOAPSignAlternatives {
		SOAP_1_1_WithTimestamp,
		SOAP_1_2_UsingBinarySecurityToken
	}
	
	/**
	 * Doğrulamada sertifika kontrolü yapılmayacağı anlamına gelir
	 */
	public static final int CERTIFICATE_NO_CHECK_IN_VERIFICATION = 0;
	
	/**
	 * Doğrulamada sertifika kontrolü OCSP üzerinden yapılacağı anlamına gelir
	 */
	public static final int CERTIFICATE_CHECK_OCSP_IN_VERIFICATION = 1;
	
	/**
	 * Doğrulamada sertifika kontrolü CRL üzerinden yapılacağı anlamına gelir
	 */
	public static final int CERTIFICATE_CHECK_CRL_IN_VERIFICATION = 2;
	
	/**
	 * RSA SHA-1 ile imzalama yapılacağı anlamına gelir
	 */
	public static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	
	/**
	 * RSA SHA-224 ile imzalama yapılacağı anlamına gelir
	 */
	public static final String RSA_SHA224 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224";
	
	/**
	 * RSA SHA-256 ile imzalama yapılacağı anlamına gelir
	 */
	public static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	
	/**
	 * RSA SHA-384 ile imzalama yapılacağı anlamına gelir
	 */
	public static final String RSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
	
	/**
	 * RSA SHA-512 ile imzalama yapılacağı anlamına gelir
	 */
	public static final String RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
	
	/**
	 * RSA WHIRLPOOL ile imzalama yapılacağı anlamına gelir
	 */
	public static final String RSA_WHIRLPOOL = "http://www.w3.org/2007/05/xmldsig-more#rsa-whirlpool";

	private static final String edefterCanonMethod = "http://www.w3.org/2001/10/xml-exc-c14n#";
	private static final String soapenvURI1_1 = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String soapenvURI1_2 = "http://www.w3.org/2003/05/soap-envelope";
	private static final String WSSE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String WSU_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String WSSE11_URI = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";
	private static final String XS_URI = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Kullanılacak sunucu ve akıllı kartın listeyi tutan LunaImzaIslemNesnesi nesnesidir.
	 */
	private LunaImzaIslemNesnesi lin = null;
	
	/**
	 * Kullanılacak sunucu ve akıllı kartın listeyi tutan NCipherP11 nesnesidir.
	 */
	private NCipherP11 np11 = null;
	
	/**
	 * Kullanılacak sunucu ve akıllı kartın listeyi tutan ImzaIslemNesnesi nesnesidir.
	 */
	private ImzaIslemNesnesi imzaIslemNesnesi = null;
	
	/**
	 * Zaman damgası alınacak sunucunun adresini belirten String ifadedir.
	 */
	private String zdSunucuAdresi;
	
	/**
	 * Zaman damgası alınacak sunucunun erişim kullanıcı adını belirten String ifadedir.
	 */
	private String zdKullaniciAdi;
	
	/**
	 * Zaman damgası alınacak sunucunun erişim parolasını belirten String ifadedir.
	 */
	private String zdParola;
	
	/**
	 * İmzalama yapılacağı zaman metodu çağrılmadan önce kullanılacak digest algoritmasınınOID değerini belirtir:<br><br>
	 * Sıklıkla kullanılan algoritmalardan bazıları:<br><br>
	 * 
	 * - SHA-1 : 1.3.14.3.2.26 <br>
	 * - SHA-256 : 2.16.840.1.101.3.4.2.1 (varsayilan deger)<br>
	 * - SHA-384 : 2.16.840.1.101.3.4.2.2<br>
	 * - SHA-512 : 2.16.840.1.101.3.4.2.3<br><br>
	 */
	private String imzaHashAlgoritmasi = "2.16.840.1.101.3.4.2.1";
	
	/**
	 * Zaman damgası alınacağı zaman metodu çağrıldığında kullanılacak digest algoritmasınınOID değerini belirtir:<br><br>
	 * Sıklıkla kullanılan algoritmalardan bazıları:<br><br>
	 * 
	 * - SHA-1 : 1.3.14.3.2.26 <br>
	 * - SHA-256 : 2.16.840.1.101.3.4.2.1 (varsayılan değer)<br>
	 * - SHA-384 : 2.16.840.1.101.3.4.2.2<br>
	 * - SHA-512 : 2.16.840.1.101.3.4.2.3<br><br>
	 */
	private String zdHashAlgoritmasi = "2.16.840.1.101.3.4.2.1";
	
	/**
	 * Doğrulamada kullanılan ESHS (Elektronik sertifika hizmet sağlayıcısı) sertifikalarını tutan dizidir.
	 */
	private Certificate[] eshsCerts;
	
	/**
	 * Alınan son zaman damgası bilgisinin içindeki girdiye karşılık gelen byte dizisini tutar.
	 */
	private byte[] tsInputCanonBytes;
	
	/**
	 * setFilePath ile verilen dosya yolunu tutar.
	 */
	private String tstFilePath;
	
	/**
	 * SOAP Body kısmı için kullanılır
	 */
	private final static String soapBodyNamespaceURI = "http://schemas.xmlsoap.org/soap/security/2000-12";
	
	/**
	 * wsu:Id öznitelikleri için kullanılır
	 */
	private final static String wsuNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	
	/**
	 * Id özniteliğinin yerel adıdır
	 */
	private final static String localName = "Id";
	
	/**
	 * İmzalama Luna HSM ile yapılacaksa kullanılır.
	 *
	 */
	public SOAPSignatureUtils(LunaImzaIslemNesnesi lunaNesnesi, String zdSunucuAdresi, String zdKullaniciAdi, String zdParola) {
		
		this.lin = lunaNesnesi;
		this.zdSunucuAdresi = zdSunucuAdresi;
		this.zdKullaniciAdi = zdKullaniciAdi;
		this.zdParola = zdParola;
		
	}
	
	/**
	 * İmzalama NCipher HSM ile yapılacaksa kullanılır.
	 *
	 */
	public SOAPSignatureUtils(NCipherP11 ncipherNesnesi, String zdSunucuAdresi, String zdKullaniciAdi, String zdParola) {
		
		this.np11 = ncipherNesnesi;
		this.zdSunucuAdresi = zdSunucuAdresi;
		this.zdKullaniciAdi = zdKullaniciAdi;
		this.zdParola = zdParola;
		
	}
	
	/**
	 * İmzalama akıllı kart ile yapılacaksa kullanılır.
	 *
	 */
	public SOAPSignatureUtils(ImzaIslemNesnesi kartImzaIslemNesnesi, String zdSunucuAdresi, String zdKullaniciAdi, String zdParola) {
		
		this.imzaIslemNesnesi = kartImzaIslemNesnesi;
		this.zdSunucuAdresi = zdSunucuAdresi;
		this.zdKullaniciAdi = zdKullaniciAdi;
		this.zdParola = zdParola;
	}
	
	
	/**
	 * Doğrulama işlemleri için kullanılır.
	 * 
	 * @param eshsSertifikalari imzada kullanılan sertifikaya ait olan ESHS sertifikalarını içeren ArrayList. Sertifikaları DER kodlu formatta liste elemanı olacak şekilde eklemelisiniz.
	 * @throws SOAPSignatureException sertifikalar çözümlenemezse
	 *
	 */
	public SOAPSignatureUtils(ArrayList eshsSertifikalari) throws SOAPSignatureException {
		
		// Each element must be a DER-encoded certificate given as byte[]. A wrong type or an
		// undecodable entry fails the whole list with code 3. List order is kept and decides which
		// issuer is tried first.
		try {
			
			eshsCerts = new Certificate[eshsSertifikalari.size()];
			for (int i = 0; i<eshsSertifikalari.size(); i++) {
				byte [] eshsCertBytes = (byte [])eshsSertifikalari.get(i);
				Certificate eshsCert = new Certificate("signerCert");
				eshsCert.decode(eshsCertBytes);
				eshsCerts[i] = eshsCert;
			}
			
			
		} catch (Exception exc) {
			
			exc.printStackTrace();
			throw new SOAPSignatureException(3);
			
		}
		
	}

	/**
	 * <p>
	 * İmza işlemi esnasında varsayılan olarak SHA-256 algoritması kullanılır. İsterseniz uygulama tarafından başka digest algoritması seçimi yapabilirsiniz.
	 * SHA-1 : 1.3.14.3.2.26
	 * SHA-256 : 2.16.840.1.101.3.4.2.1 (Varsayılan değer)
	 * SHA-384 : 2.16.840.1.101.3.4.2.2
	 * SHA-512 : 2.16.840.1.101.3.4.2.3  
	 * </p>
	 * @param ozetAlgoritmasiOID imzalama esnasında kullanılacak özet algoritmasına ait OID değeri
	 * @return Belirtilen özet algoritmasının bu uygulama tarafından desteğinin olup olmadığı bilgisini verir.
	 * 
	 */
	public boolean imzaOzetAlgoritmasiBelirle(String ozetAlgoritmasiOID) {
		
		try {
			
			// An unsupported OID returns false and keeps the previous value. An exception also
			// returns false.
			if (!HashFabrikasi.algoritmaDesteklenmeKontrolu(ozetAlgoritmasiOID)) {
				return false;
			}
			imzaHashAlgoritmasi = ozetAlgoritmasiOID;
			
			return true;
			
		} catch (Exception exc) {
			
			exc.printStackTrace();
			return false;
			
		}
			
	}
	
	/**
	 * <p>
	 * Zaman damgası işlemi esnasında varsayılan olarak SHA-256 algoritması kullanılır. İsterseniz uygulama tarafından başka digest algoritması seçimi yapabilirsiniz.
	 * SHA-1 : 1.3.14.3.2.26
	 * SHA-256 : 2.16.840.1.101.3.4.2.1 (Varsayılan değer)
	 * SHA-384 : 2.16.840.1.101.3.4.2.2
	 * SHA-512 : 2.16.840.1.101.3.4.2.3  
	 * </p>
	 * @param ozetAlgoritmasiOID zaman damgası işlemi için kullanılacak özet algoritmasına ait OID değeri
	 * @return Belirtilen özet algoritmasının bu uygulama tarafından desteğinin olup olmadığı bilgisini verir.
	 * 
	 */
	public boolean zamanDamgasiOzetAlgoritmasiBelirle(String ozetAlgoritmasiOID) {
		
		try {
			
			if (!HashFabrikasi.algoritmaDesteklenmeKontrolu(ozetAlgoritmasiOID)) {
				return false;
			}
			zdHashAlgoritmasi = ozetAlgoritmasiOID;
			
			return true;
			
		} catch (Exception exc) {
			
			exc.printStackTrace();
			return false;
			
		}
		
	}
	
	/**
	 * SOAPPart öğesini ya da öğelerini imzalar.
	 * 
	 * @param soapPart İmzalanacak SOAPPart öğesi.
	 * @param ssa SOAP imzalama durumu. Desteklenen durumlar, SOAPSignAlternatives 'in içinde listelenmiştir.
	 * @return İmza öğesini ekledikten sonraki SOAPPart öğesi.
	 * @throws Exception
	 */
	public SOAPPart signSOAPPart(SOAPPart soapPart, SOAPSignAlternatives ssa) throws Exception {
		
		switch (ssa) {
			
			case SOAP_1_1_WithTimestamp: 
				return signSOAPPart_1_1(soapPart);
			case SOAP_1_2_UsingBinarySecurityToken:
				return signSOAPPart_1_2(soapPart);
			default:
				throw new SOAPSignatureException(9);
				
		}
		
	}	
	
	/**
	 * SOAPPart öğesini SOAP 1.1 için XAdES-T formatında imzalar. Yani, imza zarfı içinde zaman damgası bulundurur.
	 * 
	 * @param soapPart SOAP Mesajını barındıran SOAPPart nesnesi
	 * @return imzalanan Soap öğesi
	 * @throws Exception
	 */
	private SOAPPart signSOAPPart_1_1(SOAPPart soapPart)
		throws Exception{
		
		try {
			
			SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
	
			// These prefixes are declared on the envelope so that they are in scope for the header
			// content and for the serialized copy made after signing.
			soapEnvelope.addNamespaceDeclaration("wsse11", WSSE11_URI);
			soapEnvelope.addNamespaceDeclaration("wsse", WSSE_URI);
			soapEnvelope.addNamespaceDeclaration("wsu", WSU_URI);
			soapEnvelope.addNamespaceDeclaration("xs", XS_URI);
			soapEnvelope.addNamespaceDeclaration("SOAP-SEC", soapBodyNamespaceURI);
			soapEnvelope.addNamespaceDeclaration("wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
	
			SOAPHeader soapHeader = soapEnvelope.getHeader();
			
			// This empty header element is the parent into which sign() later places ds:Signature.
			soapHeader.addHeaderElement(soapEnvelope.createName("Signature","SOAP-SEC",soapBodyNamespaceURI));
	
			SOAPBody soapBody = soapEnvelope.getBody();
			// The body gets SOAP-SEC:Id="SignedSoapBodyContent", which the reference below points
			// to as #SignedSoapBodyContent. setTargetElement names this attribute as the ID that
			// the reference resolves.
			soapBody.addAttribute(soapEnvelope.createName(localName,"SOAP-SEC",soapBodyNamespaceURI), "SignedSoapBodyContent");
	
			Document doc = null;
			Source source = soapPart.getContent();
			Node root = null;
	
			if (source instanceof DOMSource) {
				
				root = ((DOMSource)source).getNode();
				
			} 
			
			else if (source instanceof SAXSource) {
				
				InputSource inSource = ((SAXSource)source).getInputSource();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(inSource);
				root = doc.getDocumentElement();		
			}

			//imzalama özet algorırmasını haritalandıralım
			String digestMethodURI = DigestMethod.SHA256;
			String signMethodURI = RSA_SHA256;
		
			// Maps the OID to XML Signature URIs. For example, 2.16.840.1.101.3.4.2.2 gives the
			// sha384 digest with rsa-sha384. Any OID not listed here, including the SHA-256
			// default, keeps SHA-256.
			if (imzaHashAlgoritmasi.equals("1.3.14.3.2.26")) {
				digestMethodURI = DigestMethod.SHA1;
				signMethodURI = SignatureMethod.RSA_SHA1;
			} else if (imzaHashAlgoritmasi.equals("2.16.840.1.101.3.4.2.4")) {
				digestMethodURI = DigestMethod.SHA224;
				signMethodURI = RSA_SHA224;
			} else if (imzaHashAlgoritmasi.equals("2.16.840.1.101.3.4.2.2")) {
				digestMethodURI = DigestMethod.SHA384;
				signMethodURI = RSA_SHA384;
			} else if (imzaHashAlgoritmasi.equals("2.16.840.1.101.3.4.2.3")) {
				digestMethodURI = DigestMethod.SHA512;
				signMethodURI = RSA_SHA512;
			} else if (imzaHashAlgoritmasi.equals("1.0.10118.3.0.55")) {
				digestMethodURI = "http://www.w3.org/2007/05/xmldsig-more#whirlpool";
				signMethodURI = RSA_WHIRLPOOL;
			}	
	
			String providerName = System.getProperty
			("jsr105Provider", "com.pelnovia.xml.dsig.internal.dom.XMLDSigRI");
	
			// The provider class comes from the jsr105Provider system property. The casts to
			// DOMReference and DOMXMLSignature further down need this package's provider, and any
			// other provider makes them throw ClassCastException.
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
					(Provider) Class.forName(providerName).newInstance());
	        DigestMethod digestMethod = fac.newDigestMethod(digestMethodURI, null);
	        
	         
			C14NMethodParameterSpec spec = null;
			CanonicalizationMethod cm = fac.newCanonicalizationMethod
			(CanonicalizationMethod.INCLUSIVE,
					spec);
	
			SignatureMethod sm = fac.newSignatureMethod(signMethodURI, null);
			ArrayList transformList = new ArrayList();
	
			TransformParameterSpec transformSpec = null;
			
			Transform envelopedTransform = fac.newTransform(Transform.ENVELOPED, transformSpec);
	
			transformList.add(envelopedTransform);
	
			Reference ref = fac.newReference("#SignedSoapBodyContent", digestMethod,
					transformList, null,
					null);
	
			((DOMReference) ref).setTargetElement(soapBody,
					soapBodyNamespaceURI,
					localName);
			
			ArrayList refList = new ArrayList();
	
			refList.add(ref);
	
			SignedInfo signedInfo = fac.newSignedInfo(cm, sm, refList);
	
			// Each signing constructor sets only one device field. The Luna, nCipher, card order
			// here decides which one is asked for the certificate, and a null certificate gives
			// code 4.
			byte [] sertifikaBytes = null;
			
			//Eğer parametre ile HSM alındıysa sertifika HSM'den alınır
			if (lin != null) {
				
				
				sertifikaBytes = lin.imzalamadaKullanilacakSertifikayiAl();
				if (sertifikaBytes == null) {
					
					throw new SOAPSignatureException(4);
					
				}
			} 
	
			//Eğer parametre ile NCipher alındıysa sertifika HSM'den alınır
			else if (np11 != null) {
				
				
				sertifikaBytes = np11.imzadaKullanilacakSertifikayiGetir();
				if (sertifikaBytes == null) {
					
					throw new SOAPSignatureException(4);
					
				}
			} 
	
			//Eğer parametre ile Akıllı kart alındıysa sertifika kart'ten alınır
			else if (imzaIslemNesnesi != null) {
				
				
				sertifikaBytes = imzaIslemNesnesi.akilliKarttakiSertifikayiAl();
				if (sertifikaBytes == null) {
					
					throw new SOAPSignatureException(4);
					
				}
			} 
			
			ByteArrayInputStream bais = new ByteArrayInputStream(sertifikaBytes);
	
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			java.security.cert.Certificate signingCertificate = certificateFactory.generateCertificate(bais);
	
			KeyInfoFactory keyinfoFactory = fac.getKeyInfoFactory();
			
			//Sertifikanın açık anahtarını keyvalue'ye çevir
	        KeyValue kv = keyinfoFactory.newKeyValue(signingCertificate.getPublicKey());  
	        
	        //Sertifikayı liste üzerindeki X509Data nesnesine çevir
			ArrayList x509DataList = new ArrayList();
			x509DataList.add(signingCertificate);
			
			X509Data x509Data = keyinfoFactory.newX509Data(x509DataList);
	
			List newList = new ArrayList();
			newList.add(kv);
			newList.add(x509Data);
	
			//Listeyi keyinfo elemanına çevir.
			KeyInfo keyInfo = keyinfoFactory.newKeyInfo(newList);
		
			// Header must be the first element child of Envelope, because the SOAP-SEC:Signature
			// parent is searched only under it.
			Element envelope = getFirstChildElement(root);
			Element header = getFirstChildElement(envelope);
			Element signatureParent = (Element) header.getElementsByTagName("SOAP-SEC:Signature").item(0);
	
			XMLSignature signature = fac.newXMLSignature(signedInfo, keyInfo, null,
					"Signature-"+signedInfo.hashCode(),
					"Signature-"+keyInfo.hashCode());
	
			EmptyRSAPrivateKey emptyKey = new EmptyRSAPrivateKey();
			
			//İmzalama yapılıyor.
			DOMSignContext dsc = new DOMSignContext(emptyKey, signatureParent);
			// The signing device is chosen by the setter called before sign(), in the same Luna,
			// nCipher, smart card priority used when the certificate was read. If the factory
			// returns another XMLSignature type, sign() is not called here.
			if (signature instanceof DOMXMLSignature) {
				
				
				//Eğer parametre ile HSM alındıysa imzalama işt HSM'de yapılır
				if (lin != null) {
					
					((DOMXMLSignature)signature).setLunaImzaIslemNesnesi(lin);
					signature.sign(dsc);
					
				} 
				
				//Eğer parametre ile NCipher alındıysa imzalama işlemi HSM'de yapılır
				else if (np11 != null) {
					
					((DOMXMLSignature)signature).setNCipherP11(np11);
					signature.sign(dsc);
					
				} 
				
				//Eğer parametre ile Akıllı kart alındıysa imzalama işlemi kartta yapılır
				else if (imzaIslemNesnesi != null) {
					
					// The card key always comes from the first entry of the ID list. An empty list
					// makes elementAt throw ArrayIndexOutOfBoundsException.
					byte [] anahtarId = (byte [])imzaIslemNesnesi.tumSertifikalarinIDleriniAl().elementAt(0);
					((DOMXMLSignature)signature).setAkilliKartKeyId(anahtarId);
					signature.sign(dsc);
					
				} else {
					
					throw new SOAPSignatureException(4);
					
				}
				
			}
			
			
			//Zaman damgası
			String result = saveDocumentToString(root);
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			
			DocumentBuilder dbuilder =  dbf.newDocumentBuilder();
			Document docX = dbuilder.parse(new ByteArrayInputStream(result.getBytes("UTF-8")));
			
			//Zaman damgası için gerekli SignatureValue alınıyor.
			Node signatureValueNode = docX.getElementsByTagName("SignatureValue").item(0);
			// getElementsByTagName matches the qualified name as written. The SignatureValue
			// lookup above finds the element only when it has no prefix, and this lookup depends
			// on the SOAP-SEC prefix declared on the envelope. The first child of the
			// SOAP-SEC:Signature header is the ds:Signature that sign() placed there, provided no
			// whitespace node comes before it.
			Node soapSecSignatureNode = docX.getElementsByTagName("SOAP-SEC:Signature").item(0);
			Node dsSignatureNode = soapSecSignatureNode.getFirstChild();
			
			// The timestamp digest is set on TimestampUtils itself rather than passed with the
			// request, so this instance's zdHashAlgoritmasi is applied again before every request.
			TimestampUtils.setTimestampHashAlgorithm(zdHashAlgoritmasi);
			Node objectNode = TimestampUtils.formXAdESTimestamp(signatureValueNode, zdSunucuAdresi, zdKullaniciAdi, zdParola);
	
			dsSignatureNode.getOwnerDocument().adoptNode(objectNode);
			// The timestamp is computed over SignatureValue, so this step must run after sign().
			// It is added to the signature as an unsigned Object that no SignedInfo reference
			// covers.
			dsSignatureNode.appendChild(objectNode);
			
	
			//Zaman damgası girdisi olarak canonicalize edilmiş XML çıktısını elde et
			tsInputCanonBytes =  TimestampUtils.getTimestampInputFromLastOperation();
	
			DOMSource domSource = new DOMSource(docX);
	
			soapPart.setContent(domSource);
		
			return soapPart;
			
		} catch (Exception exc) {
			
			exc.printStackTrace();
			throw exc;
					
		}
		
	}
	

	/**
	 * SOAPPart öğesini SOAP 1.2 için BinarySecurityToken kullanarak imzalar.
	 * 
	 * @param soapPart
	 * @return imzalanan Soap öğesi
	 * @throws Exception
	 */
	private SOAPPart signSOAPPart_1_2(SOAPPart soapPart)
		throws Exception{
		
		try {
			
			SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
			soapEnvelope.addNamespaceDeclaration("wsse", WSSE_URI);
			soapEnvelope.addNamespaceDeclaration("wsu", WSU_URI);
			soapEnvelope.addNamespaceDeclaration("xs", XS_URI);
	
			SOAPBody soapBody = soapEnvelope.getBody();
	
			Document doc = null;
			Source source = soapPart.getContent();
			Node rootImported = null;
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// The SOAPPart content is copied into a fresh namespace-aware document by serializing
			// and parsing it. The security token, the signature and the final output are all built
			// on this copy. Any other Source type gives code 8.
			if (source instanceof DOMSource) {
				
				
			    TransformerFactory tFactory = TransformerFactory.newInstance();
			    Transformer transformer = tFactory.newTransformer();
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    StreamResult result = new StreamResult(baos);
			    transformer.transform(source, result);
			    
			    doc = db.parse(new ByteArrayInputStream(baos.toByteArray()));
			    rootImported = doc.getDocumentElement();
				
			} 
			
			else if (source instanceof SAXSource) {
				
				
				InputSource inSource = ((SAXSource)source).getInputSource();
				doc = db.parse(inSource);
				rootImported = doc.getDocumentElement();
				
			} else {
				
				throw new SOAPSignatureException(8);
				
			}
	
			String digestMethodURI = DigestMethod.SHA256;
			String signMethodURI = RSA_SHA256;
			if (imzaHashAlgoritmasi.equals("1.3.14.3.2.26")) {
				
				digestMethodURI = DigestMethod.SHA1;
				signMethodURI = SignatureMethod.RSA_SHA1;
				
			} else if (imzaHashAlgoritmasi.equals("2.16.840.1.101.3.4.2.4")) {
				
				digestMethodURI = DigestMethod.SHA224;
				signMethodURI = RSA_SHA224;
				
			} else if (imzaHashAlgoritmasi.equals("2.16.840.1.101.3.4.2.2")) {
				
				digestMethodURI = DigestMethod.SHA384;
				signMethodURI = RSA_SHA384;
				
			} else if (imzaHashAlgoritmasi.equals("2.16.840.1.101.3.4.2.3")) {
				
				digestMethodURI = DigestMethod.SHA512;
				signMethodURI = RSA_SHA512;
				
			} else if (imzaHashAlgoritmasi.equals("1.0.10118.3.0.55")) {
				
				digestMethodURI = "http://www.w3.org/2007/05/xmldsig-more#whirlpool";
				signMethodURI = RSA_WHIRLPOOL;
				
			}	
			
			String providerName = System.getProperty
				("jsr105Provider", "com.pelnovia.xml.dsig.internal.dom.XMLDSigRI");
	
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
					(Provider) Class.forName(providerName).newInstance());
	        DigestMethod digestMethod = fac.newDigestMethod(digestMethodURI, null);
	        
	        //Kök düğümden itibaren namespace prefix'leri aranır
	        Element documentElement = soapEnvelope.getOwnerDocument().getDocumentElement();
	        String soapEnvPrefix = lookupPrefix(documentElement, soapenvURI1_2);
	        String edefterwebPrefix = lookupPrefix(documentElement, "http://webservice.edefter.gib.gov.tr/");
	        String wssePrefix = lookupPrefix(documentElement, WSSE_URI);
	        
	        //Bulunan prefix'ler InclusiveNamespaces listelerine eklenir.
	        List canonPrefixList = new ArrayList();
	        List tsRefPrefixList = new ArrayList();
	        List bodyRefPrefixList = new ArrayList();
	        
	        // Each prefix is the first one bound to its namespace in depth-first document order,
	        // or null if none is found. SignedInfo lists the SOAP envelope and web service
	        // prefixes, the body reference lists only the web service prefix, and the timestamp
	        // reference lists those two plus wsse.
	        if (soapEnvPrefix != null) {
	        	
	        	canonPrefixList.add(soapEnvPrefix);
	        	tsRefPrefixList.add(soapEnvPrefix);
	        	
	        }
	        
	        if (edefterwebPrefix != null) {
	        	
	        	canonPrefixList.add(edefterwebPrefix);
	        	bodyRefPrefixList.add(edefterwebPrefix);
	        	tsRefPrefixList.add(edefterwebPrefix);
	        	
	        }
	        
	        if (wssePrefix != null) {
	        	
	        	tsRefPrefixList.add(wssePrefix);
	        	
	        }

			// SignedInfo is also canonicalized exclusively, with its own InclusiveNamespaces list.
			C14NMethodParameterSpec transformSpecCanon = new ExcC14NParameterSpec(canonPrefixList);
			CanonicalizationMethod cm = fac.newCanonicalizationMethod(edefterCanonMethod, transformSpecCanon);
			SignatureMethod sm = fac.newSignatureMethod(signMethodURI, null);
			ArrayList bodyTransformList = new ArrayList();
			TransformParameterSpec transformSpec = new ExcC14NParameterSpec(bodyRefPrefixList);
			Transform exc14nTransform = fac.newTransform(CanonicalizationMethod.EXCLUSIVE, transformSpec);
			bodyTransformList.add(exc14nTransform);
	        
			Attr wsuIdAttr = soapBody.getAttributeNodeNS(wsuNamespaceURI, localName);
	
			Reference ref = null;
			// An existing wsu:Id on Body is reused as the reference URI. Otherwise wsu:Id="Id-1"
			// is added to the live SOAPBody and to the copy's Body, and the reference points to #Id-1.
			if (wsuIdAttr != null) {
	    		
	    		ref = fac.newReference("#"+wsuIdAttr.getValue(), digestMethod,
	    				bodyTransformList, null,
	    				null);
	    		
	    	} else {
	    		
	    		soapBody.addAttribute(soapEnvelope.createName(localName,"wsu",wsuNamespaceURI), "Id-1");
	    		((Element) doc.getElementsByTagNameNS(soapenvURI1_2, "Body").item(0)).setAttributeNS(wsuNamespaceURI, "wsu:Id", "Id-1");
	    		ref = fac.newReference("#Id-1", digestMethod, bodyTransformList, null, null);
	    		
	    		
	    	}	        
			
			((DOMReference) ref).setTargetElement(soapBody,
											   wsuNamespaceURI,
											   localName);

			// The attribute is passed as its text as written, for example wsu:Id="Body-1".
			if (wsuIdAttr != null) {
			
				//Setting missing attribute for just Body's reference
				((DOMReference)ref).setMissingAttribute(wsuIdAttr.getName() + "=\"" + wsuIdAttr.getValue() + "\"");
			}


			//Zaman damgası reference'ı
			ArrayList tsTransformList = new ArrayList();
			TransformParameterSpec transformSpec2 = new ExcC14NParameterSpec(tsRefPrefixList);
			Transform exc14nTransform2 = fac.newTransform(CanonicalizationMethod.EXCLUSIVE, transformSpec2);
			tsTransformList.add(exc14nTransform2);

			NodeList tsNl = doc.getElementsByTagNameNS(wsuNamespaceURI, "Timestamp");
			if (tsNl.getLength() == 0) {
				
				throw new SOAPSignatureException(7);
				
			}

			// A wsu:Timestamp carrying a wsu:Id must already be in the message. If none exists,
			// code 7 is thrown.
			Element timestampNode = (Element)tsNl.item(0);
			
			String tsId = "#" + timestampNode.getAttributes().getNamedItemNS(wsuNamespaceURI, localName).getNodeValue();
			
			Reference refTimestamp = fac.newReference(tsId, digestMethod, tsTransformList, null, null);
			((DOMReference)refTimestamp).setTargetElement(timestampNode, wsuNamespaceURI, localName);
			
			
			ArrayList refList = new ArrayList();
	
			refList.add(ref);
	        refList.add(refTimestamp);
	        
			SignedInfo signedInfo = fac.newSignedInfo(cm, sm, refList);
	
			byte [] sertifikaBytes = null;
			
			//Eğer parametre ile HSM alındıysa sertifika HSM'den alınır
			if (lin != null) {
				
				
				sertifikaBytes = lin.imzalamadaKullanilacakSertifikayiAl();
				if (sertifikaBytes == null) {
					
					throw new SOAPSignatureException(4);
					
				}
			} 
	
			//Eğer parametre ile NCipher alındıysa sertifika HSM'den alınır
			else if (np11 != null) {
				
				
				sertifikaBytes = np11.imzadaKullanilacakSertifikayiGetir();
				if (sertifikaBytes == null) {
					
					throw new SOAPSignatureException(4);
					
				}
			} 
	
			//Eğer parametre ile Akıllı kart alındıysa sertifika kart'ten alınır
			else if (imzaIslemNesnesi != null) {
				
				
				sertifikaBytes = imzaIslemNesnesi.akilliKarttakiSertifikayiAl();
				if (sertifikaBytes == null) {
					
					throw new SOAPSignatureException(4);
					
				}
			} 
			
			ByteArrayInputStream bais = new ByteArrayInputStream(sertifikaBytes);
	
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			java.security.cert.Certificate signingCertificate = certificateFactory.generateCertificate(bais);
	
			// certId ties the token's wsu:Id to the wsse:Reference URI below; for example,
			// X509-12345 is referenced as #X509-12345. The value is derived from the certificate's
			// hashCode.
			String certId = "X509-"+signingCertificate.hashCode();
			
			//BinarySecurityToken
			Sequence certSeq = new Sequence("certList");
			Certificate signingCert = new Certificate("signingCert");
			signingCert.decode(sertifikaBytes);
			// The token holds a PkiPath, an ASN.1 SEQUENCE that contains only the signing
			// certificate, Base64 encoded to match the X509PKIPathv1 ValueType.
			certSeq.addElement(signingCert);
			
			Element authElement = doc.createElementNS(WSSE_URI, "wsse:BinarySecurityToken");
			authElement.setAttribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1");
			authElement.setAttribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
			
			// The wsu:Id is written with a literal prefix, so it depends on the wsu declaration
			// added to the envelope. wsse11:TokenType below relies instead on the declaration
			// placed on its own element.
			authElement.setAttribute("wsu:Id", certId);
			authElement.setTextContent(new Base64().encodeToString(certSeq.getEncoded(), false));
	
			KeyInfoFactory keyinfoFactory = fac.getKeyInfoFactory();
		
			//SecurityTokenReference
			Element secTokenRefNode = doc.createElementNS(WSSE_URI, "wsse:SecurityTokenReference");
			secTokenRefNode.setAttribute("wsse11:TokenType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1");
			secTokenRefNode.setAttribute("wsu:Id", "STR-"+secTokenRefNode.hashCode());
			secTokenRefNode.setAttribute("xmlns:wsse11", WSSE11_URI);
			
			Element refNode = doc.createElementNS(WSSE_URI, "wsse:Reference");
			refNode.setAttribute("URI", "#"+certId);
			refNode.setAttribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509PKIPathv1");
			secTokenRefNode.appendChild(refNode);
	
			DOMStructure securityTokenReference = new DOMStructure(secTokenRefNode);
			
			List newList = new ArrayList();
			newList.add(securityTokenReference);
	
			// KeyInfo holds only the SecurityTokenReference, so the certificate can be reached
			// only through the BinarySecurityToken.
			KeyInfo keyInfo = keyinfoFactory.newKeyInfo(newList);
		
			Element envelope = (Element)rootImported;
			Element header = getFirstChildElement(envelope);
			// The header must already contain wsse:Security. The token is appended before sign()
			// so that it comes before ds:Signature, which sign() adds as the last child of the
			// same element.
			Element signatureParent = (Element) header.getElementsByTagNameNS(WSSE_URI, "Security").item(0);
			signatureParent.appendChild(authElement);
	
			XMLSignature signature = fac.newXMLSignature(signedInfo, keyInfo, null,
					"Signature-"+signedInfo.hashCode(),
					"Signature-"+keyInfo.hashCode());
	
			EmptyRSAPrivateKey emptyKey = new EmptyRSAPrivateKey();
			DOMSignContext dsc = new DOMSignContext(emptyKey, signatureParent);
			if (signature instanceof DOMXMLSignature) {
				
				
				//Eğer parametre ile HSM alındıysa imzalama işt HSM'de yapılır
				if (lin != null) {
					
					((DOMXMLSignature)signature).setLunaImzaIslemNesnesi(lin);
		
					signature.sign(dsc);
					
				} 
				
				//Eğer parametre ile NCipher alındıysa imzalama işlemi HSM'de yapılır
				else if (np11 != null) {
					
					((DOMXMLSignature)signature).setNCipherP11(np11);
					signature.sign(dsc);
				} 
				
				//Eğer parametre ile Akıllı kart alındıysa imzalama işlemi kartta yapılır
				else if (imzaIslemNesnesi != null) {
					
					byte [] anahtarId = (byte [])imzaIslemNesnesi.tumSertifikalarinIDleriniAl().elementAt(0);
					((DOMXMLSignature)signature).setAkilliKartKeyId(anahtarId);
					signature.sign(dsc);
					
				} else {
					
					throw new SOAPSignatureException(4);
					
				}
				
			}
	
			// Line breaks are removed from the SignatureValue text, CRLF first and then any remaining
			// LF, before the message is serialized and parsed into the document that becomes the
			// SOAPPart content. The signed Body and Timestamp keep theirs, so their digests match.
			Node imzaDegeri = signatureParent.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
			imzaDegeri.setTextContent(imzaDegeri.getTextContent().replaceAll("\r\n", "").replaceAll("\n", ""));
			String result = saveDocumentToString(rootImported);
	
			DocumentBuilder dbuilder =  dbf.newDocumentBuilder();
			Document docX = dbuilder.parse(new ByteArrayInputStream(result.getBytes("UTF-8")));

			DOMSource domSource = new DOMSource(docX);
			
			soapPart.setContent(domSource);
	
			return soapPart;
		
		} catch (Exception exc) {
			
			exc.printStackTrace();
			throw exc;
			
		}
		
	}

	/**
	 * SOAPSignAlternatives enum tipinde SOAP_1_1_WithTimestamp ile imzalama yapılmışsa son zaman damgası girdisini döndürür.
	 * <br>
	 * @return byte dizisi
	 */

	public byte[] sonZamanDamgasiGirdisiAl() {
		
		// Null until a SOAP 1.1 signature has completed, and SOAP 1.2 signing never updates it.
		return tsInputCanonBytes;
		
	}
	
	public void setFilePath( String path ){this.tstFilePath = path;}
	
	/**
     * SOAPPart öğesini ya da öğelerini doğrular.
     * @param soapPart Doğrulanacak SOAPPart öğesi.
     * @param ssa SOAP imzalama durumu. Desteklenen durumlar, SOAPSignAlternatives 'in içinde listelenmiştir.
     * @param certificateCheckFlag sertifika geçerliliği kontrol methodu. Seçenekler:<br><br>
     * <p>
     * CERTIFICATE_NO_CHECK_IN_VERIFICATION -> Sertifika geçerlilik kontrolü yapılmayacağını belirtir<br>
     * CERTIFICATE_CHECK_OCSP_IN_VERIFICATION -> Sertifika geçerlilik kontrolü yapılacağını ve bu işlemin OCSP üzerinden yapılacağını belirtir<br>
     * CERTIFICATE_CHECK_CRL_IN_VERIFICATION -> Sertifika geçerlilik kontrolü yapılacağını ve bu işlemin CRL üzerinden yapılacağını belirtir<br><br>
     * </p>
     * @return İmzanın geçerli olup olmadığını belirten boolean değer.
     * @throws Exception
     */
    public boolean verifySOAPPart(SOAPPart soapPart, SOAPSignAlternatives ssa, int certificateCheckFlag)
	    throws Exception {

	switch (ssa) {

	case SOAP_1_1_WithTimestamp:
	    return verifySOAPPart_1_1(soapPart, certificateCheckFlag);
	case SOAP_1_2_UsingBinarySecurityToken:
	    return verifySOAPPart_1_2(soapPart, certificateCheckFlag);

	default:
	    throw new SOAPSignatureException(9);

	}

    }

    /**
     * Verifies the first ds:Signature in the document. It needs the ESHS constructor, because
     * eshsCerts is read after core validation. Failures are thrown as codes: 1 for no signature, 2
     * for failed core validation, 5 when no ESHS certificate verifies the signer, and 6 for an
     * unknown flag. An OCSP result other than 560 throws OCSPException, and a CRL result other
     * than 266 throws that code.
     */
    public boolean verifySOAPPart_1_1(SOAPPart soapPart,
	    int certificateCheckFlag) throws Exception {

	try {
	    Document doc = null;
	    // The envelope is parsed first, so that a part read from a stream gives its content as a DOMSource.
	    soapPart.getEnvelope();
	    Source source = soapPart.getContent();

	    // A DOMSource is serialized and parsed into a separate document, so validation never works
	    // on the SOAPPart's own DOM.
	    if (source instanceof DOMSource) {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);
		transformer.transform(source, sr);

		String xmlStr = sw.toString();
		ByteArrayInputStream bais = new ByteArrayInputStream(xmlStr
			.getBytes("UTF-8"));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.parse(bais);
	    } else if (source instanceof SAXSource) {

		InputSource inSource = ((SAXSource) source).getInputSource();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Gelen mesajda DTD ve dış varlıklara izin verilmez
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.parse(inSource);
	    }

	    NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS,
		    "Signature");
	    if (nl.getLength() == 0) {

		throw new SOAPSignatureException(1);

	    }

	    Node signatureNode = nl.item(0);
	    DOMValidateContext valContext = new DOMValidateContext(
		    new X509KeySelector(), signatureNode);
	    String providerName = System.getProperty("jsr105Provider",
		    "com.pelnovia.xml.dsig.internal.dom.XMLDSigRI");
	    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM",
		    (Provider) Class.forName(providerName).newInstance());
	    XMLSignature signature = fac.unmarshalXMLSignature(valContext);

	    valContext.setProperty("javax.xml.crypto.dsig.cacheReference",
		    Boolean.FALSE);

	    NodeList nlSoapBody = doc.getElementsByTagNameNS(
		    soapenvURI1_1, "Body");
	    // The SOAP 1.1 Body is registered so that its SOAP-SEC:Id attribute serves as the ID that
	    // the body reference resolves against.
	    if (nlSoapBody != null) {

		((DOMXMLSignature) signature).setTargetElement(
			(Element) nlSoapBody.item(0), soapBodyNamespaceURI,
			localName);

	    }

	    boolean coreValidity = signature.validate(valContext);

	    if (coreValidity) {

		// Sertifikayı al ve güven zincirini oluştur.
		Node keyInfoNode = getChildByName(signatureNode, "KeyInfo");
		Node x509DataNode = getChildByName(keyInfoNode, "X509Data");
		Node x509CertificateNode = getChildByName(x509DataNode,
			"X509Certificate");
		// The signer certificate comes from KeyInfo/X509Data/X509Certificate, looked up by
		// unprefixed names, and only the first text child is used.
		String certB64Str = x509CertificateNode.getFirstChild()
			.getNodeValue();
		Base64 b64 = new Base64();
		byte[] certBytes = b64.decode(certB64Str);

		Certificate signerCert = new Certificate("signerCert");
		signerCert.decode(certBytes);

		Certificate issuerCert = null;
		boolean certVerified = false;
		boolean certValidation = false;

		// The signer must be verified by one of the ESHS certificates. The first one that verifies
		// it becomes the issuer for the OCSP or CRL check, and an empty list always ends in code
		// 5.
		for (int i = 0; i < eshsCerts.length; i++) {

		    Certificate eshsCert = eshsCerts[i];
		    if (SertifikaFabrikasi.verifyCertificate(signerCert,
			    eshsCert)) {

			certVerified = true;
			issuerCert = eshsCert;
			break;

		    }
		}

		if (!certVerified) {

		    throw new SOAPSignatureException(5);

		}

		// The flag is checked only after the signature and chain pass, so a message that already
		// failed reports that earlier failure rather than code 6.
		if (certificateCheckFlag == CERTIFICATE_NO_CHECK_IN_VERIFICATION) {

		    certValidation = true;

		} else if (certificateCheckFlag == CERTIFICATE_CHECK_OCSP_IN_VERIFICATION) {

		    int ocspSonuc = ocspSorgusuYap(signerCert, issuerCert);
		    if (ocspSonuc != 560) {

			throw new OCSPException(ocspSonuc);

		    }
		    certValidation = true;
		} else if (certificateCheckFlag == CERTIFICATE_CHECK_CRL_IN_VERIFICATION) {

		    int crlSonuc = crlKontroluYap(signerCert, issuerCert);
		    if (crlSonuc != 266) {

			throw new SOAPSignatureException(crlSonuc);

		    }
		    certValidation = true;

		} else {

		    throw new SOAPSignatureException(6);

		}

		if (certValidation) {

		    // Zaman damgasını bul ve doğrula varsa
		    Node objectNode = getChildByName(signatureNode, "Object");
		    Node qpNode = getChildByName(objectNode,
			    "QualifyingProperties");
		    Node upNode = getChildByName(qpNode, "UnsignedProperties");
		    Node uspNode = getChildByName(upNode,
			    "UnsignedSignatureProperties");
		    Node tstNode = getChildByName(uspNode,
			    "SignatureTimeStamp");

		    // getChildByName returns null when its parent is null, because the
		    // NullPointerException is caught inside it. So if any step of the Object,
		    // QualifyingProperties, UnsignedProperties, UnsignedSignatureProperties chain is
		    // absent, tstNode is null and the message is accepted without a timestamp check. Names
		    // are compared as qualified names, so prefixed XAdES elements do not match.
		    if (tstNode == null) {

			return true;

		    } else {

			return TimestampUtils.verifyXAdESTimestamp(
				eshsCerts, signatureNode);
		    }
		} else {

		    return false;
		}

	    } else {

		throw new SOAPSignatureException(2);

	    }

	} catch (Exception exc) {

	    exc.printStackTrace();

	    throw exc;

	}

    }

    public boolean verifySOAPPart_1_2(SOAPPart soapPart,
	    int certificateCheckFlag) throws Exception {

	try {

	    // Keys are target elements and values are "namespaceURI;localName" of their ID attribute.
	    // For example, the Timestamp maps to the wsu namespace followed by ";Id".
	    Map<Object, String> targetElements = new HashMap<Object, String>();

	    Document doc = null;
	    // The envelope is parsed first, so that a part read from a stream gives its content as a DOMSource.
	    soapPart.getEnvelope();
	    Source source = soapPart.getContent();

	    if (source instanceof DOMSource) {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();

		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);
		transformer.transform(source, sr);

		String xmlStr = sw.toString();
		ByteArrayInputStream bais = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.parse(bais);

	    } else if (source instanceof SAXSource) {

		InputSource inSource = ((SAXSource) source).getInputSource();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Gelen mesajda DTD ve dış varlıklara izin verilmez
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		doc = db.parse(inSource);
	    }

	    NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
	    if (nl.getLength() == 0) {

		throw new SOAPSignatureException(1);

	    }

	    Node signatureNode = nl.item(0);
	    DOMValidateContext valContext = new DOMValidateContext(new X509KeySelector(), signatureNode);

	    String providerName = System.getProperty("jsr105Provider","com.pelnovia.xml.dsig.internal.dom.XMLDSigRI");
	    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());

	    XMLSignature signature = fac.unmarshalXMLSignature(valContext);

	    valContext.setProperty("javax.xml.crypto.dsig.cacheReference",Boolean.FALSE);

	    NodeList nlSoapBody = doc.getElementsByTagNameNS(soapenvURI1_2, "Body");
	    if (nlSoapBody != null) {

		targetElements.put(nlSoapBody.item(0), wsuNamespaceURI + ";" + localName);
	    }

	    NodeList tsNl = doc.getElementsByTagNameNS(wsuNamespaceURI, "Timestamp");            
	    if (tsNl.getLength() == 0) {

		throw new SOAPSignatureException(7);
	    }            
	
	    targetElements.put(tsNl.item(0), wsuNamespaceURI + ";" + localName);
	
	    ((DOMXMLSignature) signature).setVerifTargetElementsMap(targetElements);
	    boolean coreValidity = signature.validate(valContext);

	    if (coreValidity) {

		// Sertifikayı al ve güven zincirini oluştur.
		Certificate signerCert = ((DOMXMLSignature) signature).getCertificateTBR();

		Certificate issuerCert = null;
		boolean certVerified = false;
		
		for (int i = 0; i < eshsCerts.length; i++) {

		    Certificate eshsCert = eshsCerts[i];
		    if (SertifikaFabrikasi.verifyCertificate(signerCert, eshsCert)) {
			certVerified = true;
			issuerCert = eshsCert;
			break;
		    }
		}

		if (!certVerified) {

		    throw new SOAPSignatureException(5);
		}

		// No timestamp is checked here. The result depends only on the signature, the chain and
		// the selected revocation check.
		if (certificateCheckFlag == CERTIFICATE_NO_CHECK_IN_VERIFICATION) {
		    return true;
		}

		else if (certificateCheckFlag == CERTIFICATE_CHECK_OCSP_IN_VERIFICATION) {

		    int ocspSonuc = ocspSorgusuYap(signerCert, issuerCert);
		    if (ocspSonuc != 560) {
			throw new OCSPException(ocspSonuc);
		    }

		    return true;
		} 
		else if (certificateCheckFlag == CERTIFICATE_CHECK_CRL_IN_VERIFICATION) {

		    int crlSonuc = crlKontroluYap(signerCert, issuerCert);
		    if (crlSonuc != 266) {
			throw new SOAPSignatureException(crlSonuc);               
		    }

		    return true;
		} 

		else {
		    throw new SOAPSignatureException(6);
		}

	    } else {

		throw new SOAPSignatureException(2);
	    }

	} catch (Exception exc) {
	    exc.printStackTrace();
	    throw exc;
	}
    }

   /**
    * Returns the first element of the OCSP result vector. It returns 553 when there is no
    * authorityInfoAccess extension (1.3.6.1.5.5.7.1.1) or no OCSP access method
    * (1.3.6.1.5.5.7.48.1), and 551 on any exception.
    */
   private static int ocspSorgusuYap(Certificate sorgulanacakSertifika, Certificate kokSertifika) {

	 try {

		 Extensions exts = sorgulanacakSertifika.gettbsCertificate().getextensions();
		 Extension authInfoExt = exts.getExtensionByOID("1.3.6.1.5.5.7.1.1");

	    if (authInfoExt == null) {

		 return 553;

	    }

	    String adres = null;
	    AuthorityInfoAccessSyntax aias = new AuthorityInfoAccessSyntax();
	    aias.decodeExtVal((byte[]) authInfoExt.getextnValue().getValue());
		Vector vecAccess = aias.getAccessDescriptions();

	    // Every entry is visited, so when several OCSP locations exist, the last one wins.
	    for (int i = 0; i < vecAccess.size(); i++) {

		 AccessDescription acDesc = (AccessDescription) vecAccess.elementAt(i);
		 
		 if (((String) acDesc.getAccessMethod().getValue()).equals("1.3.6.1.5.5.7.48.1")) {

		    adres = acDesc.getAccessLocation().getURI();

		 }
	    }

	    if (adres == null) {

		return 553;

	    }

		// The OCSP request always uses SHA-256, regardless of either digest setting in this class.
		Vector sonucVec = OCSPFabrikasi.queryUsingOCSP(sorgulanacakSertifika, kokSertifika, adres,
				 "2.16.840.1.101.3.4.2.1");
	    return ((Integer) sonucVec.elementAt(0)).intValue();
	
	 } catch (Exception exc) {

	    exc.printStackTrace();
	    return 551;
	}
    }

   /**
    * Result codes: 271 when there is no distribution point, 260 when download or decoding fails,
    * 264 when the CRL does not verify against the issuer, 267 when the certificate is listed, 266
    * when it is not listed, and 269 for any other exception. Only 266 passes verification.
    */
   private static int crlKontroluYap(Certificate sorgulanacakSertifika, Certificate kokSertifika) {

		// Yayınlanmış listeyi bulmaya çalış
		try {

		    // CRL adreslerini al
		    SertifikaBilgiNesnesi sbn = new SertifikaBilgiNesnesi();
		    sbn.sertifikaYukle(sorgulanacakSertifika.getEncoded());

		    String[] crlAdresler = sbn.sertifikaCRLDagitimNoktalariListesiAl();
		    
		    if (crlAdresler == null || crlAdresler.length == 0) {

			return 271;

		    }

		    CertificateList crl = null;
		    try {

			// İlk adres üzerinden işlem yap.
			URL kokCrlURL = new URL(crlAdresler[0]);
			// Only the first distribution point is fetched, and no other point is tried when it
			// fails.
			HttpURLConnection conn = (HttpURLConnection) kokCrlURL.openConnection();
			conn.connect();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

			byte[] buf = new byte[100];
			int r;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);

			while ((r = bis.read(buf)) != -1) {

			    bos.write(buf, 0, r);

			}

			bis.close();
			// bos must be flushed before toByteArray, or bytes still held in its buffer would be
			// missing from the CRL.
			bos.flush();

			byte[] crlBytes = baos.toByteArray();
			bos.close();

			crl = new CertificateList("crl");
			crl.decode(crlBytes);

		    } catch (Exception exc) {

			return 260;
		    }

		    // CRL'yi doğrula
		    if (!CRLFabrikasi.verifyCRL(crl, kokSertifika)) {

			return 264;

		    }

		    // CRL'yi kontrol et
		    if (CRLFabrikasi.isCertificateInCRL(sorgulanacakSertifika, crl) != null) {

			return 267;

		    } else {

			return 266;

		    }

		} catch (Exception exc) {

		    exc.printStackTrace();

		    return 269;

		}

    }

    /**
     * Skips text and comment nodes, and returns null when node has no element child.
     */
    private static Element getFirstChildElement(Node node) {
		Node child = node.getFirstChild();

		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) child = child.getNextSibling();

		return (Element) child;
    }

    /**
	 * Node altındaki ilgili isimli elemanı döndürür.
	 * 
	 * @param node Aranacak elemanın alt seviyesi.
	 * @param name Bulunacak elmanın ismi.
	 * @return Bulunan eleman, bulunamazsa null
	 */
	protected static Node getChildByName(Node node, String name) {

	// A null node throws inside the try and yields null, which lets callers chain lookups without
	// null checks.
	try {

	    Node child = node.getFirstChild();

	    while (child != null) {

		// getNodeName is the qualified name, so name must include the prefix when the element has
		// one.
		if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {

		    return child;

		}

		child = child.getNextSibling();

	    }

	} catch (Exception exc) {

	    exc.printStackTrace();
	    return null;

	}

	return null;

    }
	
   private static String saveDocumentToString(Node root) throws TransformerException {
	
		StringWriter sw = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.transform(new DOMSource(root), new StreamResult(sw));
		return sw.toString();
	
    }

    /**
     * Depth-first search that checks the element's own prefix first, then its prefixed xmlns
     * declarations, then each child element in order. A default xmlns declaration has no prefix
     * and is never returned, so a namespace bound only as the default yields null.
     */
    private static String lookupPrefix(Element documentElement, String ns) {

	if (documentElement == null) {

	    return null;

	}

	String prefix;
	String namespace;
		
		namespace = documentElement.getNamespaceURI();
		prefix = documentElement.getPrefix();

		// A null namespace matches only a null ns, and an element without a prefix is never
		// returned.
		if (prefix != null && (namespace == null && ns == null || namespace != null && namespace.equals(ns))) {

		    return prefix;

		}

		if (documentElement.hasAttributes()) {

		    NamedNodeMap map = documentElement.getAttributes();
			int length = map.getLength();

			for (int i = 0; i < length; i++) {

			    Node attr = map.item(i);

				prefix = attr.getPrefix();
			    namespace = attr.getNamespaceURI();
				if (namespace != null && namespace.equals("http://www.w3.org/2000/xmlns/")) {

					String value = attr.getNodeValue();
					String localName = attr.getLocalName();
				    // For xmlns:p="uri", the attribute's prefix is xmlns and its local name is p,
				    // so p is returned.
				    if (prefix != null && value.equals(ns)) return localName;
			    }
			}
		}

		Element child = null;
		NodeList nlist = documentElement.getChildNodes();

		for (int i = 0; i < nlist.getLength(); i++) {

		    if (nlist.item(i).getNodeType() == Node.ELEMENT_NODE) {

				child = (Element) nlist.item(i);
				String childPref = lookupPrefix(child, ns);

				if (childPref != null) {

				    return childPref;

				}
			}
		}

		return null;

    }
	
}
