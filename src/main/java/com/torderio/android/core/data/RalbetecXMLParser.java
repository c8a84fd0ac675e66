/*
 * Reads a strings document from a stream into Strings rows that all carry the given language code.
 * Each string element's name attribute becomes the key, and its text becomes the value after its
 * backslash escapes are undone.
 */
package com.torderio.android.core.data;

import android.util.Xml;

import com.torderio.android.chat.model.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an Android-style strings document,
 * {@code <resources><string name="key">value</string>...</resources>}, into the Strings rows of
 * one language.
 */
public class RalbetecXMLParser {

	public List<Strings> parse(String lang, InputStream in)
			throws XmlPullParserException, IOException {
		List<Strings> result = new ArrayList<Strings>();
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the pull parser work out the stream's encoding by itself.
		parser.setInput(in, null);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
				Strings strings = new Strings();
				strings.setKey(parser.getAttributeValue(null, "name"));
				// nextText leaves the parser on the element's end tag, so the next() call below
				// continues after the element.
				strings.setValue(unescape(parser.nextText()));
				strings.setCode(lang);
				result.add(strings);
			}
			event = parser.next();
		}
		return result;
	}

	/**
	 * Undoes the backslash escapes of Android string resources (\' \" \n).
	 */
	private String unescape(String text) {
		// For example, the text it\'s becomes it's.
		return text.replace("\\'", "'").replace("\\\"", "\"").replace("\\n", "\n");
	}
}
