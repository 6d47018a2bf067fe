/*
 * Collects the children of the "<method>Response" element from a SAX parse into a map from each
 * child's local name to a value typed by its xsi:type attribute. startElement notes when that
 * wrapper opens and, for each child, keeps its name and type and starts a fresh text buffer;
 * characters adds text while a buffer exists; endElement turns the text into a value and stores
 * it. The fields carry this state between callbacks, and get_result gives the map once parsing
 * ends.
 */
package com.torvaria.android.v1;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SoapResponseReader extends DefaultHandler {

	private String _xmlMethod;
	private String _paramType;
	private String _paramName;
	/**
	 * True only between the wrapper's start and end tags; child tags outside it are ignored.
	 */
	private Boolean _inMethod;
	/**
	 * Non-null only while a parameter element is open.
	 */
	private StringBuffer _buffer;
	private Map<String, Object> _result;

	public Map<String, Object> get_result() {
		return _result;
	}

	/**
	 * Initialize reading for a given method
	 * 
	 * @param methodName
	 */
	public SoapResponseReader(String methodName) {

		// For method "getUser" the wrapper matched is "getUserResponse"; the comparison is exact
		// and case-sensitive.
		_xmlMethod = methodName + "Response";
		_inMethod = false;
		// A repeated parameter name overwrites the earlier value, since put replaces it.
		_result = new HashMap<String, Object>();

	}

	/**
	 * External entities of the response are never loaded
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	// START PARSING XMLFiles //

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// the method tag
		if (localName.compareTo(_xmlMethod) == 0) {

			_inMethod = true;

		} else
		// else a parameter tag
		if (_inMethod) {

			_paramName = localName;
			// An element without xsi:type gets the text "null", which names no type, so it is stored
			// with a null value below.
			_paramType = String.valueOf(attributes.getValue("xsi:type"));
			// A fresh buffer keeps text from the previous parameter out of this one.
			_buffer = new StringBuffer();

		}

	}

	public void characters(char[] ch, int start, int length) throws SAXException {

		String tempString = new String(ch, start, length);

		// Text outside a parameter, such as whitespace between tags, is dropped because the buffer
		// is null.
		if (_buffer != null)
			_buffer.append(tempString);

	}

	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (localName.compareTo(_xmlMethod) == 0) {

			_inMethod = false;

		} else
		// else a parameter tag
		if (_inMethod) {

			Object tempval = null;
			// The type text is compared literally, prefix included, so "xs:int" matches no branch
			// and stores null.
			if (_paramType.compareTo("xsd:string") == 0) {

				tempval = new String(_buffer);

			} else if (_paramType.compareTo("xsd:int") == 0) {

				// "42" becomes Integer 42; text that is not a plain number throws
				// NumberFormatException out of the parse.
				tempval = Integer.valueOf(_buffer.toString());

			} else if (_paramType.compareTo("xsd:float") == 0) {

				tempval = Float.valueOf(_buffer.toString());

			} else if (_paramType.compareTo("xsd:double") == 0) {

				tempval = Double.valueOf(_buffer.toString());

			} else if (_paramType.compareTo("xsd:long") == 0) {

				tempval = Long.valueOf(_buffer.toString());

			} else if (_paramType.compareTo("xsd:byte") == 0) {

				tempval = Byte.valueOf(_buffer.toString());

			} else if (_paramType.compareTo("xsd:short") == 0) {

				tempval = Short.valueOf(_buffer.toString());

			} else if (_paramType.compareTo("xsd:long") == 0) {

				tempval = Long.valueOf(_buffer.toString());

			} else if (_paramType.compareTo("xsd:boolean") == 0) {

				// Only exact "true" gives true; "1" or "TRUE" gives false.
				tempval = "true".equals(_buffer.toString());

			} else {

				tempval = null;

			}

			// An unknown type still adds the key, with a null value.
			_result.put(_paramName, tempval);

			_buffer = null;

		}
	}

	// END PARSING XMLFILES //

}
