package com.pelnovia.xml.dsig.internal.dom;

import java.security.Provider;

/**
 * XML imza (JSR 105) sağlayıcısıdır: "DOM" XMLSignatureFactory ve KeyInfoFactory sunar.
 */
public final class XMLDSigRI extends Provider {

	public XMLDSigRI() {
		super("PelnoviaXMLDSig", "1.0", "XMLSignatureFactory ve KeyInfoFactory (DOM)");
		put("XMLSignatureFactory.DOM", DOMXMLSignatureFactory.class.getName());
		put("KeyInfoFactory.DOM", "org.apache.jcp.xml.dsig.internal.dom.DOMKeyInfoFactory");
	}
}
