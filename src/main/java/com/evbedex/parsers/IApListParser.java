/*
 * Parses the bundled asset iApp.xml with SAX and fills the shared InAppHelper.inAppsList with one
 * IApp per inApp element, using its sku and consumable attributes. The same handler also collects
 * the text of itemK elements, reversed when inApps closes, and the text of accountName. Call
 * loadInAppSkus first; the getters hold results only after it returns.
 */
package com.evbedex.parsers;

import android.content.Context;

import com.evbedex.IApp;
import com.evbedex.InAppHelper;

import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class IApListParser extends DefaultHandler {
	StringBuffer currentValue = null;
	private String accountName = "";
	private ArrayList<String> items = new ArrayList<String>();
	private boolean mStatus = false;
	Context mContext;

	public IApListParser(Context context) {
		this.mContext = context;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text can arrive in several chunks, so it is appended to the buffer that startElement
		// reset.
		currentValue.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("itemK")){
			items.add(currentValue.toString());
		} else if (localName.equals("inApps")){
			// Closing inApps reverses the itemK values and sets the status; if that tag never
			// closes, isStatus stays false.
			Collections.reverse(items);
			mStatus = true;
		} else if (localName.equals("accountName")){
			this.accountName = currentValue.toString();
		} 
	}
	
	public String getAccountName(){
		return accountName;
	}
	
	public ArrayList<String> getItems(){
		return items;
	}

	public boolean isStatus() {
		return mStatus;
	}
	
	public void loadInAppSkus() throws Exception {
		// inAppsList - очищаем полностью и заполняем
		InAppHelper.inAppsList.clear();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ParserAdapter pa = new ParserAdapter(sp.getParser());
		pa.setContentHandler(this);
		// UTF-8 is forced for the asset stream.
		InputSource input = new InputSource(mContext.getResources().getAssets().open("iApp.xml"));
		input.setEncoding("UTF-8");
		pa.parse(input);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The buffer is reset on every start tag, so an element's text keeps only what follows its
		// last child.
		currentValue = new StringBuffer();
		if (localName.equals("inApp")) {
			IApp iApp = new IApp();
			if (attributes.getValue("sku") != null) iApp.setSku(attributes.getValue("sku"));
			if (attributes.getValue("consumable") != null) {
				// Any value other than NO, in any case, makes the item consumable; a missing
				// attribute leaves the IApp default.
				if (attributes.getValue("consumable").equalsIgnoreCase("NO")) 
					{iApp.setConsumable(false);} else iApp.setConsumable(true);
				
			}
			// ********** заполнить inApps данными *************
			InAppHelper.inAppsList.add(iApp);
		}
	}



}
