package edu.harvard.med.cbmi.auth.ecommons;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* The EcommonsAuthenticationClient class provides an interface to
* the eCommons SOAP authentication service.
*
*/

public class EcommonsAuthenticationClient {

	private static final Logger log = Logger.getLogger(EcommonsAuthenticationClient.class);

	private String app = "Default CBMI Client Application";
	private String issuer = "Orchestra_ATTR_CLIENT";
	private String url = "https://authenticate.example/wsAuthenticate.asp";

	private DocumentBuilderFactory docbuilderfac = DocumentBuilderFactory.newInstance();
	private DocumentBuilder docbuilder = null;

	private String reqxml = null;
	private String reqid = null;
	private String reqsig = null;

	private String resxml = null;
	private String resid = null;
	private String ressig = null;
	private String rescode = null;
	private String rescategory = null;
	private String resmessage = null;


	/**
	* Initialize the EcommonsAuthenticationClient object.
	* You can use defaults for app and issuer by supplying null values for those parameters.
	*
	* @param String	Name of client application.
	* @param String Name of client issuer.
	*
	*/
	public EcommonsAuthenticationClient(String app, String issuer) {

		if ( !(app == null || app.matches("^\\s*$")) )
			this.app = app;

		if ( !(issuer == null || issuer.matches("^\\s*$")) )
			this.issuer = issuer;

		// Keep the response parser from resolving external entities.
		try {
			this.docbuilderfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.docbuilderfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {}

		try {
			this.docbuilder = this.docbuilderfac.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			// Theoretically this shouldn't ever occur.
		}
	}

	/**
	* This is the main method of EcommonsAuthenticationClient that performs
	* all steps required to authenticate a username and password combination.
	* After constructing an EcommonsAuthenticationClient object, simply invoke
	* this method with a username and password you wish to authenticate, and
	* upon return you will have access to all of the request and response
	* information involved in the authentication process, including an
	* overall success/failure value.
	*
	* @param String The username to be authenticated.
	* @param String The password for the supplied user.
	*
	* @return boolean True for auth success and false for failure.
	*/
	public boolean authenticate(String user, String pass) {

		reset();

		boolean validated = false;

		try {
			setRequestXml(user, pass);
			postRequest();
			parseResponseXml();
			validateRequestId();
			validateRequestSignature();
			validated = true;
		}
		catch (Exception e) {
			if ( this.resmessage != null && !this.resmessage.matches("^\\s*$") )
				this.resmessage += " (" + e.getMessage() + ")";
			else
				this.resmessage = e.getMessage();
		}

		if ( validated && this.rescode != null && ( this.rescode.equals("2000") || this.rescode.equals("2111") ) )
			return true;
		else
			return false;
	}

	/**
	* Constructs the XML request document with the supplied username and
	* password, as well as all other necessary values, and stores this
	* document in reqxml and the request id and signature in their
	* respective member variables. We do this manually via the DOM interface.
	*
	* @param String The username to be authenticated.
	* @param String The password for the supplied user.
	*/
	private void setRequestXml(String user, String pass) throws Exception {

		if ( user == null || user.matches("^\\s*$") ) {
			this.log.error("user can't be empty");
			throw new Exception("user can't be empty");
		}

		if ( pass == null || pass.matches("^\\s*$") ) {
			this.log.error("pass can't be empty");
			throw new Exception("pass can't be empty");
		}

		if ( this.app == null || this.app.matches("^\\s*$") ) {
			this.log.error("app can't be empty");
			throw new Exception("app can't be empty");
		}

		if ( this.issuer == null || this.issuer.matches("^\\s*$") ) {
			this.log.error("issuer can't be empty");
			throw new Exception("issuer can't be empty");
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Document doc = this.docbuilder.newDocument();

		Element authnreqel = doc.createElement("AuthNRequest");
		doc.appendChild(authnreqel);

		this.reqid = String.valueOf(new Date().getTime());
		Element reqidel = doc.createElement("RequestId");
		authnreqel.appendChild(reqidel);
		try { reqidel.appendChild(doc.createTextNode(URLEncoder.encode(this.reqid, "UTF-8"))); } catch (UnsupportedEncodingException e) {}

		Element issuerel = doc.createElement("Issuer");
		authnreqel.appendChild(issuerel);
		try { issuerel.appendChild(doc.createTextNode(URLEncoder.encode(this.issuer, "UTF-8"))); } catch (UnsupportedEncodingException e) {}

		MessageDigest sigmd = null;
		try { sigmd = MessageDigest.getInstance("SHA-1"); } catch (NoSuchAlgorithmException e) {}
		sigmd.update((this.app + this.reqid).getBytes());
		byte[] sigb = sigmd.digest();
		this.reqsig = "";
		for (int i = 0; i < sigb.length; i++)
			this.reqsig += Integer.toString( (sigb[i] & 0xff) + 0x100, 16).substring(1);
		Element sigel = doc.createElement("Signature");
		authnreqel.appendChild(sigel);
		try { sigel.appendChild(doc.createTextNode(URLEncoder.encode(this.reqsig, "UTF-8"))); } catch (UnsupportedEncodingException e) {}

		String ii = df.format(new Date());
		Element iiel = doc.createElement("IssueInstant");
		authnreqel.appendChild(iiel);
		try { iiel.appendChild(doc.createTextNode(URLEncoder.encode(ii, "UTF-8"))); } catch (UnsupportedEncodingException e) {}

		Element valintel = doc.createElement("ValidityInterval");
		authnreqel.appendChild(valintel);
		Element nbel = doc.createElement("NotBefore");
		valintel.appendChild(nbel);
		try { nbel.appendChild(doc.createTextNode(URLEncoder.encode(df.format(new Date((new Date()).getTime() - 300000)), "UTF-8"))); } catch (UnsupportedEncodingException e) {}
		Element nael = doc.createElement("NotAfter");
		valintel.appendChild(nael);
		try { nael.appendChild(doc.createTextNode(URLEncoder.encode(df.format(new Date((new Date()).getTime() + 300000)), "UTF-8"))); } catch (UnsupportedEncodingException e) {}

		Element reqappel = doc.createElement("RequestApp");
		authnreqel.appendChild(reqappel);
		try { reqappel.appendChild(doc.createTextNode(URLEncoder.encode(this.app, "UTF-8"))); } catch (UnsupportedEncodingException e) {}

		Element authndel = doc.createElement("AuthNData");
		authnreqel.appendChild(authndel);
		Element idel = doc.createElement("Id");
		authndel.appendChild(idel);
		try { idel.appendChild(doc.createTextNode(URLEncoder.encode(user, "UTF-8"))); } catch (UnsupportedEncodingException e) {}
		Element passel = doc.createElement("Password");
		authndel.appendChild(passel);
		try { passel.appendChild(doc.createTextNode(URLEncoder.encode(pass, "UTF-8"))); } catch (UnsupportedEncodingException e) {}

		TransformerFactory txfac = TransformerFactory.newInstance();
		Transformer tx = null;
		try { tx = txfac.newTransformer(); } catch (TransformerConfigurationException e) {}
		tx.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		tx.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter sw = new StringWriter();
		StreamResult sres = new StreamResult(sw);
		DOMSource domsrc = new DOMSource(doc);
		try { tx.transform(domsrc, sres); } catch (TransformerException e) {}

		this.reqxml = sw.toString();
	}

	/**
	* Contacts the URL specified in this.url and posts this.reqxml, storing
	* the result (as XML) in this.resxml. Uses the Apache commons-httpclient
	* library (version 3).
	*/
	private void postRequest() throws Exception {

		String errmsg = "authentication service http error";

		HttpClient client = new HttpClient();
		PostMethod post = new PostMethod(this.url);
		post.setRequestHeader("SOAPMethodName", "urn:myserver:AuthenticationReply#GetXIDAuthenticateResponse");

		StringRequestEntity body = null;
		try {
			body = new StringRequestEntity(this.reqxml, "text/xml", "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// This shouldn't really happen, as we are statically using a valid UTF-8 string.
		}
		post.setRequestEntity(body);

		int statusCode = 0;
		try {
			statusCode = client.executeMethod(post);
		}
		catch (HttpException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}
		catch (IOException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}

		if ( statusCode != HttpStatus.SC_OK ) {
			this.log.error("http error: "+post.getStatusLine().toString());
			post.releaseConnection();
			throw new Exception(errmsg);
		}

		try {
			this.resxml = post.getResponseBodyAsString();
		}
		catch (IOException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			post.releaseConnection();
			throw new Exception(errmsg);
		}
		post.releaseConnection();
	}

	/*
	*
	* Parses this.resxml and grabs all relevant data
	* from the response xml doc, storing each result in the
	* the appropriate class member variable.
	*/
	private void parseResponseXml() throws Exception {

		String errmsg = "authentication service response parsing error";

		InputStream is = new ByteArrayInputStream(this.resxml.getBytes());

		Document doc = null;
		try {
			doc = this.docbuilder.parse(is);
		}
		catch (SAXException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}
		catch (IOException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}

		NodeList nl = null;

		nl = doc.getElementsByTagName("RequestId");
		Element residel = (Element)nl.item(0);
		try { this.resid = URLDecoder.decode(residel.getTextContent(), "UTF-8"); }
		catch (UnsupportedEncodingException e) {} // This shouldn't really happen, since we're using UTF-8
		catch (DOMException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}
		if ( this.resid != null && this.resid.matches("^\\s*$") )
			this.resid = null;

		nl = doc.getElementsByTagName("RequestSignature");
		Element ressigel = (Element)nl.item(0);
		try { this.ressig = URLDecoder.decode(ressigel.getTextContent(), "UTF-8"); }
		catch (UnsupportedEncodingException e) {} // This shouldn't really happen, since we're using UTF-8
		catch (DOMException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}
		if ( this.ressig != null && this.ressig.matches("^\\s*$") )
			this.ressig = null;

		nl = doc.getElementsByTagName("StatusCode");
		Element rescodeel = (Element)nl.item(0);
		try { this.rescode = URLDecoder.decode(rescodeel.getTextContent(), "UTF-8"); }
		catch (UnsupportedEncodingException e) {} // This shouldn't really happen, since we're using UTF-8
		catch (DOMException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}
		if ( this.rescode != null && this.rescode.matches("^\\s*$") )
			this.rescode = null;

		nl = doc.getElementsByTagName("StatusCodeCategory");
		Element rescategoryel = (Element)nl.item(0);
		try { this.rescategory = URLDecoder.decode(rescategoryel.getTextContent(), "UTF-8"); }
		catch (UnsupportedEncodingException e) {} // This shouldn't really happen, since we're using UTF-8
		catch (DOMException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}
		if ( this.rescategory != null && this.rescategory.matches("^\\s*$") )
			this.rescategory = null;

		nl = doc.getElementsByTagName("StatusMessage");
		Element resmessageel = (Element)nl.item(0);
		try { this.resmessage = URLDecoder.decode(resmessageel.getTextContent(), "UTF-8"); }
		catch (UnsupportedEncodingException e) {} // This shouldn't really happen, since we're using UTF-8
		catch (DOMException e) { // We want to squelch the underlying exception info and just send back a generic errmsg
			this.log.error(e.getClass().getName()+": "+e.getMessage());
			throw new Exception(errmsg);
		}
		if ( this.resmessage != null && this.resmessage.matches("^\\s*$") )
			this.resmessage = null;
	}

	/*
	*
	* Compares this.reqid to this.resid, and throws
	* exception if they don't match.
	*/
	private void validateRequestId() throws Exception {

		if ( (this.reqid == null) || (! this.reqid.equals(this.resid)) ) {
			this.log.error("request id does not match that in response");
			throw new Exception("request id does not match that in response");
		}
	}

	/*
	*
	* Compares this.reqsig to this.ressig, and throws
	* exception if they don't match.
	*/
	private void validateRequestSignature() throws Exception {

		if ( (this.reqsig == null) || (! this.reqsig.equals(this.ressig)) ) {
			this.log.error("request signature does not match that in response");
			throw new Exception("request signature does not match that in response");
		}
	}

	// Returns the request XML with the password value masked out.
	public String getRequestXml() { return (this.reqxml == null) ? this.reqxml : this.reqxml.replaceAll("<Password>.*</Password>", "<Password>XXXXXXXX</Password>"); }

	public String getRequestId() { return this.reqid; }

	public String getRequestSignature() { return this.reqsig; }

	public String getResponseXml() { return this.resxml; }

	public String getResponseId() { return this.resid; }

	public String getResponseSignature() { return this.ressig; }

	public String getResponseCode() { return this.rescode; }

	public String getResponseCategory() { return this.rescategory; }

	public String getResponseMessage() { return this.resmessage; }

	public void setUrl(String url) { this.url = url; }

	private void reset() {
		this.reqxml = null;
		this.reqid = null;
		this.reqsig = null;

		this.resxml = null;
		this.resid = null;
		this.ressig = null;
		this.rescode = null;
		this.rescategory = null;
		this.resmessage = null;
	}
}
