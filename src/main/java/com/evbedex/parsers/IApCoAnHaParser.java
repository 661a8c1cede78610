/*
 * Loads an XML config for this app's package, from a copy in shared preferences or from a server,
 * and parses it with itself as the SAX handler. startElement opens a fresh buffer, characters
 * fills it, and endElement copies it into pn, fU or pLs by element name. load must run before the
 * getters, which compare these values with the package name.
 */
package com.evbedex.parsers;

import android.content.Context;
import android.content.SharedPreferences;

import com.evbedex.R;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class IApCoAnHaParser extends DefaultHandler {
	StringBuffer currentValue = null;
	private String pn = null;
	private String fU = null;
	private String pLs = null;
	private boolean mStatus = false;
	Context mContext;

	public IApCoAnHaParser(Context context) {
		this.mContext = context;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text is appended rather than assigned because SAX may deliver one element's text in
		// several chunks.
		currentValue.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equals("pn")){
			pn = currentValue.toString();
		} else if (localName.equals("fU")){
			fU = currentValue.toString();
		} else if (localName.equals("pLs")){
			pLs = currentValue.toString();
		} else if (localName.equals("config")){
			// Set only at the closing config element. A truncated document makes parse throw
			// before this, and a well-formed one without a config element leaves it false, so load
			// returns -2.
			mStatus = true;
		}
	}

	/**
	 * True when the config for this app's package was read.
	 */
	public boolean check() {
		return mContext.getPackageName().equals(pn);
	}

	/**
	 * True when the developer payload is this app's package name with the config's suffix.
	 */
	public boolean checkDevP(String payload) {
		return (mContext.getPackageName() + pLs).equals(payload);
	}

	public String getpLs() {
		return pLs;
	}

	public boolean isFU() {
		return "YES".equalsIgnoreCase(fU);
	}

	/**
	 * Reads the config of this package: the kept copy while it is younger than refreshT ms, else the server's.
	 *
	 * @return 0 when a config was read, -2 when the server has none
	 */
	public int load(long refreshT) throws Exception {
		SharedPreferences prefs = mContext.getSharedPreferences("IApCoAnHa", Context.MODE_PRIVATE);
		String config = prefs.getString("config", null);
		// The kept copy is used while its age is under refreshT. With no stored time the default 0
		// makes the age the whole epoch time, so the config is refetched. Example: stored 1000 ms
		// ago with refreshT 5000 means no network request.
		boolean kept = config != null && System.currentTimeMillis() - prefs.getLong("time", 0) < refreshT;
		if (!kept) {
			HttpURLConnection connection = (HttpURLConnection) new URL(mContext.getString(R.string.link)
					+ mContext.getString(R.string.linkPn) + mContext.getPackageName()).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -2;
			}
			InputStream in = connection.getInputStream();
			// The \A delimiter makes the whole stream one token, so the body is read as a single
			// string. An empty body makes next() throw.
			config = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
		}
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ParserAdapter pa = new ParserAdapter(sp.getParser());
		pa.setContentHandler(this);
		pa.parse(new InputSource(new StringReader(config)));
		if (!mStatus) {
			return -2;
		}
		// Only a freshly fetched config that parsed with a config element is stored, with the
		// current time. Using the kept copy does not renew its time.
		if (!kept) {
			prefs.edit().putString("config", config).putLong("time", System.currentTimeMillis()).commit();
		}
		return 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		currentValue = new StringBuffer();
	}
}
