/*
 * Loads the strings XML for one language in the background, parses it and stores the strings in
 * the database. doInBackground calls loadXmlFromNetwork, which reads the bundled strings.xml when
 * isNull is set; otherwise it calls downloadUrl and falls back to the bundled copy whenever that
 * returns no stream, including when Last-Modified is unchanged. downloadUrl leaves the server's
 * Last-Modified in pendingLastModified, and loadXmlFromNetwork saves it only after the strings are
 * stored. onPostExecute then notifies the callback if one is set and isCallback was true.
 */
package com.torderio.android.core.data;

import android.content.Context;
import android.os.AsyncTask;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Strings;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class downloads strings.xml then parses and stores its strings
 */
public class DownloadXMLTask extends AsyncTask<String, Void, Boolean> {
    /**
     * When true, downloadUrl is never called and only the bundled strings.xml is read.
     */
    private boolean isNull;
    /**
     * Returned as-is from doInBackground, so this flag alone decides whether onPostExecute calls
     * the callback.
     */
    private boolean isCallback;
    private String lang;
    private Context context;
    private DaoManager daoManager;
    private TordeRioPreferences preferences;
    private DownloadLangCallback callback;
    /**
     * Written by downloadUrl and read by the same loadXmlFromNetwork call on the background
     * thread; stays null when no body was fetched, so nothing is saved then.
     */
    private String pendingLastModified;

    public DownloadLangCallback getCallback() {
        return callback;
    }

    public void setCallback(DownloadLangCallback callback) {
        this.callback = callback;
    }

    public DownloadXMLTask(Context context, String language, boolean isNull,
                           boolean isCallback) {
        this.lang = language;
        this.isNull = isNull;
        this.context = context;
        daoManager = DaoManager.getInstance(context);
        preferences = TordeRioPreferences.getInstance().init(context);
        this.isCallback = isCallback;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            loadXmlFromNetwork(urls[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // IOExceptions are only printed, and the result is isCallback whatever happened, so a
        // failed load still reports true when isCallback was set.
        return isCallback;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (this.callback != null) {
            // result can only be true here, so onDownloadFinish always receives true.
            if (result) {
                callback.onDownloadFinish(result);
            }
        }
    }

    private void loadXmlFromNetwork(String urlString) throws IOException {
        InputStream stream = null;
        RalbetecXMLParser parser = new RalbetecXMLParser();

        try {
            if (isNull) {
                // load the bundled strings.xml
                if (TordeRioSDK.USING_FRAMEWORK == TordeRioSDK.NATIVE_FRAMEWORK)
                    stream = getClass().getResourceAsStream("strings.xml");
                else if (TordeRioSDK.USING_FRAMEWORK == TordeRioSDK.UNITY_FRAMEWORK)
                    stream = context.getAssets().open("strings.xml");
            } else {
                stream = downloadUrl(urlString);
                if (stream == null) {
                    // NATIVE_FRAMEWORK reads a classpath resource and UNITY_FRAMEWORK reads app
                    // assets; any other value leaves the stream null.
                    if (TordeRioSDK.USING_FRAMEWORK == TordeRioSDK.NATIVE_FRAMEWORK)
                        stream = getClass().getResourceAsStream("strings.xml");
                    else if (TordeRioSDK.USING_FRAMEWORK == TordeRioSDK.UNITY_FRAMEWORK)
                        stream = context.getAssets().open("strings.xml");
                }
            }
            // No source yielded a stream, so nothing is parsed and the database is left unchanged.
            if (stream == null) {
                return;
            }
            List<Strings> stringList = parser.parse(lang, stream);

            // save strings to database
            daoManager.addStringsToDB(lang, stringList);
            // Saving the header only after addStringsToDB means a parse failure keeps the old
            // value, and the next run downloads again.
            if (pendingLastModified != null) {
                preferences.saveLastModified(pendingLastModified);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including the early return and an XmlPullParserException,
            // so the stream is always closed.
            if (stream != null) {
                stream.close();
            }
        }
    }

    private InputStream downloadUrl(String urlString) {
        InputStream stream = null;
        HttpURLConnection connection = null;
        String lastModified;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 10 s to read, 15 s to connect.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            lastModified = preferences.getLastModified();

            // download only if Last-Modified differs from the saved value
            String header = connection.getHeaderField("Last-Modified");
            // A missing header becomes "", so a saved value of "" with no header counts as
            // unchanged and returns no stream.
            if (header == null) {
                header = "";
            }
            // Only when the saved value differs from the header is the body opened; for example a
            // saved value and a header with the same text skip the download.
            if (!lastModified.equals(header)) {
                // The new value is saved only after the body has been parsed and stored.
                stream = connection.getInputStream();
                pendingLastModified = header;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the URL is malformed, an IOException occurs, or Last-Modified is unchanged.
        return stream;
    }

    /**
     * Notified when the download task has finished.
     */
    public interface DownloadLangCallback {
        void onDownloadFinish(boolean isDownloaded);
    }
}
