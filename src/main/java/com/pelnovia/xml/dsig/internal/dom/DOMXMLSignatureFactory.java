/*
 * Supplies JSR 105 objects by passing every call to one shared Santuario factory, SANTUARIO, which
 * is built over its own instance of the org.apache XMLDSigRI provider. Results of newXMLSignature,
 * newReference and unmarshalXMLSignature are wrapped in DOMXMLSignature and DOMReference, so
 * signing and validation run through those wrappers. Every other object is Santuario's own and is
 * returned unchanged. The wrappers depend on each other: DOMXMLSignature.sign casts each reference
 * in its SignedInfo to DOMReference, so a signature built here must take its references from this
 * factory's newReference. XMLDSigRI in this package registers this class as the "DOM"
 * XMLSignatureFactory.
 */
package com.pelnovia.xml.dsig.internal.dom;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * DOM XML imza fabrikasıdır. Standart nesneleri Santuario'nun fabrikası üretir; Reference ve XMLSignature
 * nesneleri, hedef elemanları ve imza cihazını taşıyan DOMReference ve DOMXMLSignature olarak verilir.
 */
public final class DOMXMLSignatureFactory extends XMLSignatureFactory {

	/**
	 * İşi yapan Santuario fabrikası
	 */
	static final XMLSignatureFactory SANTUARIO = XMLSignatureFactory.getInstance("DOM",
			new org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI());

	/**
	 * Wraps Santuario's signature so that sign can use the device key and provider chosen through
	 * the setters on DOMXMLSignature; sign rebuilds the inner object before it signs.
	 */
	public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
		return new DOMXMLSignature(SANTUARIO.newXMLSignature(si, ki));
	}

	/**
	 * objects is a raw List; the annotation only silences the raw-type warning, and the list goes
	 * to Santuario as given.
	 */
	@SuppressWarnings("rawtypes")
	public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValueId) {
		return new DOMXMLSignature(SANTUARIO.newXMLSignature(si, ki, objects, id, signatureValueId));
	}

	/**
	 * Each Reference overload wraps Santuario's Reference in DOMReference, because
	 * DOMXMLSignature.sign calls hedefiKaydet on every reference of its SignedInfo.
	 */
	public Reference newReference(String uri, DigestMethod dm) {
		return new DOMReference(SANTUARIO.newReference(uri, dm));
	}

	public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> transforms, String type, String id) {
		return new DOMReference(SANTUARIO.newReference(uri, dm, transforms, type, id));
	}

	/**
	 * digestValue is a digest computed beforehand, as JSR 105 defines for this overload.
	 */
	public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> transforms, String type, String id,
			byte[] digestValue) {
		return new DOMReference(SANTUARIO.newReference(uri, dm, transforms, type, id, digestValue));
	}

	/**
	 * As JSR 105 defines, appliedTransforms have already been applied to produce result, and
	 * transforms are the further ones listed in the Reference.
	 */
	public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> appliedTransforms, Data result,
			List<? extends Transform> transforms, String type, String id) {
		return new DOMReference(SANTUARIO.newReference(uri, dm, appliedTransforms, result, transforms, type, id));
	}

	/**
	 * References are passed on as given, so the DOMReference wrappers from newReference stay
	 * inside the SignedInfo and the cast in sign still holds.
	 */
	public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> references) {
		return SANTUARIO.newSignedInfo(cm, sm, references);
	}

	public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> references,
			String id) {
		return SANTUARIO.newSignedInfo(cm, sm, references, id);
	}

	public XMLObject newXMLObject(List<? extends XMLStructure> content, String id, String mimeType, String encoding) {
		return SANTUARIO.newXMLObject(content, id, mimeType, encoding);
	}

	public Manifest newManifest(List<? extends Reference> references) {
		return SANTUARIO.newManifest(references);
	}

	public Manifest newManifest(List<? extends Reference> references, String id) {
		return SANTUARIO.newManifest(references, id);
	}

	public SignatureProperty newSignatureProperty(List<? extends XMLStructure> content, String target, String id) {
		return SANTUARIO.newSignatureProperty(content, target, id);
	}

	public SignatureProperties newSignatureProperties(List<? extends SignatureProperty> properties, String id) {
		return SANTUARIO.newSignatureProperties(properties, id);
	}

	public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return SANTUARIO.newDigestMethod(algorithm, params);
	}

	public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return SANTUARIO.newSignatureMethod(algorithm, params);
	}

	public Transform newTransform(String algorithm, TransformParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return SANTUARIO.newTransform(algorithm, params);
	}

	public Transform newTransform(String algorithm, XMLStructure params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return SANTUARIO.newTransform(algorithm, params);
	}

	public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return SANTUARIO.newCanonicalizationMethod(algorithm, params);
	}

	public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		return SANTUARIO.newCanonicalizationMethod(algorithm, params);
	}

	/**
	 * Wrapping the parsed signature sends validate through DOMXMLSignature, which registers the ID
	 * attributes of the targets set with setTargetElement before Santuario resolves the
	 * references.
	 */
	public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
		return new DOMXMLSignature(SANTUARIO.unmarshalXMLSignature(context));
	}

	public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
		return new DOMXMLSignature(SANTUARIO.unmarshalXMLSignature(xmlStructure));
	}

	public boolean isFeatureSupported(String feature) {
		return SANTUARIO.isFeatureSupported(feature);
	}

	/**
	 * The dereferencer is Santuario's, so URI resolution follows its rules and not anything in
	 * this package.
	 */
	public URIDereferencer getURIDereferencer() {
		return SANTUARIO.getURIDereferencer();
	}
}
