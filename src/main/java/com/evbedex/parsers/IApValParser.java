/*
 * Posts a purchase to a validation server as a URL-encoded form and parses the XML reply with
 * itself as the SAX handler. isStatusOFIAp reports the reply's status element after val returns.
 */
package com.evbedex.parsers;

import android.content.Context;

import com.evbedex.R;
import com.evbedex.billingUtil.Purchase;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class IApValParser extends DefaultHandler {
	StringBuffer currentValue = null;
	private boolean statusOFIAp = false;
	Context mContext;

	public IApValParser(Context context) {
		this.mContext = context;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		currentValue.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Each status element overwrites the result, so the last one decides. A reply with none
		// leaves the earlier value, which is false for a new parser.
		if (localName.equals("status")){
			statusOFIAp = "YES".equalsIgnoreCase(currentValue.toString());
		}
	}

	/**
	 * True when the validation server said yes to the purchase.
	 */
	public boolean isStatusOFIAp() {
		return statusOFIAp;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentValue = new StringBuffer();
	}

	/**
	 * Sends the purchase and the account name to the validation server and reads its answer.
	 */
	public void val(Purchase purchase, String accountName) throws Exception {
		// Every value is URL-encoded so characters such as & and = in the JSON cannot split the
		// form fields.
		String body = "data=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8")
				+ "&signature=" + URLEncoder.encode(purchase.getSignature(), "UTF-8")
				+ "&sku=" + URLEncoder.encode(purchase.getSku(), "UTF-8")
				+ "&token=" + URLEncoder.encode(purchase.getToken(), "UTF-8")
				+ "&account=" + URLEncoder.encode(accountName, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(mContext.getString(R.string.linkVal)).openConnection();
		// Enabling output and writing a body makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ParserAdapter pa = new ParserAdapter(sp.getParser());
		pa.setContentHandler(this);
		// Reading the reply starts the response. For an HTTP error status getInputStream throws
		// IOException, so val throws instead of setting a status.
		InputSource input = new InputSource(connection.getInputStream());
		input.setEncoding("UTF-8");
		pa.parse(input);
	}
}
