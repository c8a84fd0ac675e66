/*
 * An AsyncTask fetches the first URL passed to execute on a background thread and pulls every
 * string element from the reply. It then writes the pairs into the table chosen by lang through
 * RalbetecDatabaseHelper.insert. Any exception, whether from the network, the parser or the
 * database, ends the task with only a stack trace.
 */
package com.ralbetec.gamesdk.commons;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.ralbetec.gamesdk.model.StringRes;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Downloads a language's strings.xml and stores its strings in the language's table of lang.db,
 * where Util.getTextString finds them. Failures are only logged.
 */
public class DownloadXMLTask extends AsyncTask<String, Void, Void> {
	private Context context;
	private String lang;

	public DownloadXMLTask(Context context, String lang) {
		this.context = context;
		this.lang = lang;
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			InputStream in = connection.getInputStream();
			List<StringRes> strings;
			try {
				strings = parse(in);
			} finally {
				in.close();
				connection.disconnect();
			}
			new RalbetecDatabaseHelper(context, lang).insert(context, strings);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads every <string name="...">text</string> of an Android strings file.
	 */
	private List<StringRes> parse(InputStream in) throws Exception {
		List<StringRes> strings = new ArrayList<StringRes>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, Constants.ENCODE);
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
				String name = parser.getAttributeValue(null, "name");
				// nextText reads the element's text and leaves the parser on its end tag, so the
				// next call moves past it. A string without a name attribute is stored with a null
				// name.
				strings.add(new StringRes(name, parser.nextText()));
			}
			event = parser.next();
		}
		return strings;
	}
}
