package com.torvaria.android.v1;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.StringCharacterIterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

/**
 * Builds a SOAP-encoded request envelope, posts it to the router URL and parses the reply into a
 * map of named values.
 */
class SoapService {

	// The definition of soap envelope
	private static final String SOAP_ENVELOPE_BEGIN = "<?xml version='1.0' encoding='utf-8'?><SOAP-ENV:Envelope xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:ns='http://xml.apache.org/xml-soap' xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Body>";
	/**
	 * getMethodXml output goes between BEGIN and END; the xsd, xsi and ns prefixes used by
	 * serializeObject are declared in BEGIN.
	 */
	private static final String SOAP_ENVELOPE_END = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	// The soap Router Url
	private String _soapRouterUrl;
	// The service namespace
	private String _namespace;

	/**
	 * Constructor - initialize with service namespace and router url
	 */
	public SoapService(String namespace, String soapRouterUrl) {

		_namespace = namespace;
		_soapRouterUrl = soapRouterUrl;

	}

	/**
	 * Call a method on the soap service
	 * 
	 * @param methodName
	 * @param parameters
	 * @return Parsed response data
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public Map<String, Object> callMethod(String methodName,
			List<Object> parameters) throws ClientProtocolException,
			IOException {

		// create Xml
		String soapXml = SOAP_ENVELOPE_BEGIN
				+ getMethodXml(methodName, parameters) + SOAP_ENVELOPE_END;

		Log.d("android", soapXml);
		// http post
		HttpPost httppost = new HttpPost(_soapRouterUrl);

		// add header
		httppost.addHeader("SOAPAction", _namespace + "#" + methodName);

		// add xml
		try {
			// If the entity cannot be built, null is returned instead of an exception, so callers
			// must handle both null and IOException.
			httppost.setEntity(new StringEntity(soapXml, "text/xml", "UTF-8"));
		} catch (UnsupportedEncodingException ex) {

			ex.printStackTrace();

			return null;

		}

		HttpClient httpclient = new DefaultHttpClient();

		// Transport failures propagate to the caller, while parse failures below come back as
		// null.
		HttpResponse response = httpclient.execute(httppost);

		// extract xml stream
		HttpEntity entity = response.getEntity();

		InputStream is = entity.getContent();

		// parse result, then close the stream and shut the client down
		Map<String, Object> parsedResult;
		try {
			parsedResult = parseSoapResponse(methodName, is);
		} finally {
			is.close();
			httpclient.getConnectionManager().shutdown();
		}

		// return parse result
		return parsedResult;

	}

	/**
	 * Parse the Xml stream and returns a Map of response data
	 * 
	 * @param methodName
	 * @param inputSoapXmlStream
	 */
	public Map<String, Object> parseSoapResponse(String methodName,
			InputStream inputSoapXmlStream) {

		// soap parser factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// SoapResponseReader matches elements by their local name, which only a namespace-aware
		// parser reports.
		spf.setNamespaceAware(true);

		// create the parser
		SAXParser saxParser = null;
		try {
			saxParser = spf.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		}
		// create an set the reader
		SoapResponseReader xmlreader;
		try {

			// A new reader per call, so values from earlier responses never mix into this result.
			xmlreader = new SoapResponseReader(methodName);

			// read the xml
			saxParser.parse(inputSoapXmlStream, xmlreader);

			// return the result
			return xmlreader.get_result();

		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Generates the xml for a given method call
	 * 
	 * @param methodName
	 * @param parameters
	 */
	private String getMethodXml(String methodName, List<Object> parameters) {

		// open the method tag
		String methodXml = "<" + methodName + " xmlns='urn:" + _namespace
				+ "' SOAP-ENV:encodingStyle='"
				+ "http://schemas.xmlsoap.org/soap/encoding/" + "'>";

		// first add the session token
		methodXml += "<__sessiontoken xsi:type='xsd:string'>internal/</__sessiontoken>";
		// add in the params
		for (int i = 0; i < parameters.size(); i++) {

			// Parameters become <param> elements in list order, after the session token; for ["a",
			// 5] this yields <param xsi:type='xsd:string'>a</param><param
			// xsi:type='xsd:int'>5</param>. methodName and namespace go in unescaped and must
			// already be valid XML.
			methodXml += serializeObject(parameters.get(i));

		}

		// close the method tag
		methodXml += "</" + methodName + ">";

		// return the method Xml
		return methodXml;

	}

	/**
	 * Serialize the object depending on it's type and return it's xml string
	 * 
	 * @param objectToSerialize
	 */
	private String serializeObject(Object objectToSerialize) {

		// Top-level parameters always carry an xsi:type; map entries are written without one.
		return serializeObject(objectToSerialize, "param",
				true);

	}

	/**
	 * Serialize the object depending on it's type and return it's xml string
	 * 
	 * @param objectToSerialize
	 * @param elementTagName
	 * @param includeType
	 */
	private String serializeObject(Object objectToSerialize,
			String elementTagName, Boolean includeType) {

		// init
		String soapType = null;
		String soapValue = null;

		// determine type
		if (objectToSerialize instanceof String) {
			soapType = "xsd:string";
			soapValue = escapeXMLString(((String) objectToSerialize));
		} else if (objectToSerialize instanceof Integer) {
			soapType = "xsd:int";
			soapValue = String.valueOf(((Integer) objectToSerialize));
		} else if (objectToSerialize instanceof Float) {
			soapType = "xsd:float";
			soapValue = String.valueOf(((Float) objectToSerialize));
		} else if (objectToSerialize instanceof Double) {
			soapType = "xsd:double";
			soapValue = String.valueOf(((Double) objectToSerialize));
		} else if (objectToSerialize instanceof Long) {
			soapType = "xsd:long";
			soapValue = String.valueOf(((Long) objectToSerialize));
		} else if (objectToSerialize instanceof Byte) {
			soapType = "xsd:byte";
			// Sent as a signed decimal, so (byte)0xFF becomes -1.
			int byteval = ((Byte) objectToSerialize).byteValue();
			soapValue = String.valueOf(byteval);
		} else if (objectToSerialize instanceof Character) {
			soapType = "xsd:byte";
			int byteval = ((Character) objectToSerialize).charValue();
			// A Character is sent as xsd:byte holding its numeric code, so 'A' becomes 65.
			soapValue = String.valueOf(byteval);
		} else if (objectToSerialize instanceof Short) {
			soapType = "xsd:short";
			soapValue = String.valueOf(((Short) objectToSerialize));
		} else if (objectToSerialize instanceof Boolean) {
			soapType = "xsd:boolean";
			boolean boolval = ((Boolean) objectToSerialize).booleanValue();
			soapValue = boolval ? "true" : "false";

		} else if (objectToSerialize instanceof Map<?, ?>) {

			soapType = "ns:Element";
			// Map keys must be Strings; each entry becomes a child element named after its key.
			soapValue = serializeMap((Map<String, Object>) objectToSerialize);

		} else {
			soapType = "xsd:string";
			// Any other type, for example a Date, is sent as its escaped toString(); a null
			// parameter throws NullPointerException here.
			soapValue = escapeXMLString(objectToSerialize.toString());
		}

		// begin building serialized xml
		elementTagName = escapeXMLString(elementTagName);
		String serializedObject = "<" + elementTagName;
		if (includeType)
			serializedObject += " xsi:type='" + soapType + "'";
		serializedObject += ">" + soapValue + "</" + elementTagName + ">";

		// return serialzed xml
		return serializedObject;

	}

	/**
	 * This method takes the Map<String,Object> and transforms it into an Xml
	 * string
	 * 
	 * @param parameters
	 * @return returns the xml string representation of the parameter Map
	 */
	private String serializeMap(Map<String, Object> parameters) {

		// init the xml string
		String mapXml = "";

		// loop through the set of entries for the map
		for (Map.Entry<String, Object> me : parameters.entrySet()) {

			// get value
			String indexKey = me.getKey();
			Object value = me.getValue();

			// serialize the value
			mapXml += serializeObject(value, indexKey, false);

		}
		// All entries share one wrapper, so {"k":1} becomes
		// <domAdditionalParams><k>1</k></domAdditionalParams>, in the map's iteration order.
		mapXml = "<domAdditionalParams>" + mapXml + "</domAdditionalParams>";
		// return the serialized Map
		return mapXml;

	}

	/**
	 * Escape an attribute character
	 * 
	 * @param xmlChar
	 */
	private String escapeXMLAttrChar(char xmlChar) {

		switch (xmlChar)
		{
		case '&':
			return ("&amp;");
		case '<':
			return ("&lt;");
		case '"':
			return ("&quot;");
		case '\'':
			return ("&#39;");
		case '\n':
			return "";
		case '\r':
			return "";
		default:
			return (String.valueOf(xmlChar));
		}

	}

	/**
	 * Escape an xml attribute string
	 * 
	 * @param s
	 */
	private String escapeXMLAttrString(String s) {

		StringBuilder buffer = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(s);
		char c = iterator.current();

		while (c != StringCharacterIterator.DONE) {
			buffer.append(escapeXMLChar(c));
			c = iterator.next();
		}
		return buffer.toString();
	}

	/**
	 * Escape an xml character
	 * 
	 * @param xmlChar
	 */
	private String escapeXMLChar(char xmlChar) {

		// Replaces the five predefined XML entities, so a<b becomes a&lt;b; every other char is
		// copied.
		switch (xmlChar)
		{
		case '&':
			return ("&amp;");
		case '<':
			return ("&lt;");
		case '>':
			return ("&gt;");
		case '"':
			return ("&quot;");
		case '\'':
			return ("&apos;");
		default:
			return (String.valueOf(xmlChar));
		}

	}

	/**
	 * Escape an xml string
	 * 
	 * @param s
	 */
	private String escapeXMLString(String s) {

		StringBuilder buffer = new StringBuilder();
		// Walks UTF-16 chars one at a time; an empty string yields an empty result.
		StringCharacterIterator iterator = new StringCharacterIterator(s);
		char c = iterator.current();

		while (c != StringCharacterIterator.DONE) {
			buffer.append(escapeXMLChar(c));
			c = iterator.next();
		}
		return buffer.toString();
	}

}
