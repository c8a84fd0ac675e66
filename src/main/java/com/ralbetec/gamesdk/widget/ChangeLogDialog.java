/*
 * Builds a small HTML page with the installed app version, a new version and a caller-supplied
 * change-log snippet, and shows it in a WebView inside an AlertDialog. `show` gets the app's
 * resources, builds the page through `GetHTMLChangelog`, `ParseReleaseTag` and `GetAppVersion`,
 * and wires the update button to the caller's listener.
 */
package com.ralbetec.gamesdk.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralbetec.gamesdk.R;

public class ChangeLogDialog {
	private static final String CHANGELOG_XML 		= "changelog";
	private static final String TITLE_CHANGELOG 			= "com_ralbetec_title_changelog";
	private static final String TAG				 			= "ChangeLogDialog";

	private Context fActivity;
	private String newVersion;
	private String changeLog;
	
	public ChangeLogDialog(Context context, String newver, String msg){
		this.fActivity = context;
		this.newVersion = newver;
		this.changeLog = msg;
	}
	
	private String GetAppVersion()
	{
		// If the package lookup fails, an empty version string is returned and the page shows an
		// empty current version.
		String _Result = "";

		try
		{
			PackageInfo _info = null;

			_info = fActivity.getPackageManager().getPackageInfo(
					fActivity.getPackageName(), 0);

			_Result = _info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();			
		}
			
		return _Result;

	}
	
	private String ParseReleaseTag()
	{		
		String _Result = "<ul>";
		
		// Each version line is a localized format string filled with one value and rendered as an
		// h1 list item.
		_Result += "<li><h1>" + String.format(fActivity.getString(R.string.com_ralbetec_current_version), this.GetAppVersion()) + "</h1></li>";
		_Result += "<li><h1>" + String.format(fActivity.getString(R.string.com_ralbetec_new_version), this.newVersion) + "</h1></li>";
		_Result += "</ul>";
		
		// The change-log text is inserted as raw HTML between line breaks, so any markup in it is
		// rendered.
		_Result += "<br/>" + this.changeLog + "<br/>"; 
					
		return _Result;
	}
	

	private String GetStyle() 
	{
		return "<style type=\"text/css\">h1 { margin-left: 0px; font-size: 12pt; }"
				+ "li { margin-left: 0px; font-size: 9pt;}"
				+ "ul { padding-left: 30px;}</style>";
	}
	
	private String GetHTMLChangelog(final int aResourceId, Resources aResource) 
	{
		// Wraps the style block and the release section in a complete HTML document.
		String _Result = "<html><head>" + this.GetStyle() + "</head><body>";				

		_Result += ParseReleaseTag();

		_Result += "</body></html>";
		
		return _Result;
	}
	
	public void show(DialogInterface.OnClickListener onUpdateClick) {
		String _PackageName = this.fActivity.getPackageName(); 
		Resources _Resource = null;
		try {
			// If the app's own resources cannot be loaded, nothing is shown.
			_Resource = this.fActivity.getPackageManager().getResourcesForApplication(_PackageName);
		}  catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		// The title is looked up by name in the host app's resources.
		int _resID = _Resource.getIdentifier(TITLE_CHANGELOG, "string", _PackageName);
		String _Title = _Resource.getString(_resID);
		_resID = _Resource.getIdentifier(CHANGELOG_XML, "xml", _PackageName);
		String _HTML = GetHTMLChangelog(_resID, _Resource);
		String _Close = _Resource.getString(R.string.com_ralbetec_changelog_close);
		
		if (_HTML.equals("")) Toast.makeText(this.fActivity, "Could not load change log", Toast.LENGTH_SHORT).show();
		else {
			WebView _WebView = new WebView(this.fActivity);
			_WebView.loadDataWithBaseURL("", _HTML, "text/html", "UTF-8", null);
			// The update button hands control to the caller's listener, while close only dismisses
			// the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.fActivity)
				.setTitle(_Title)
				.setView(_WebView)
				.setPositiveButton(R.string.com_ralbetec_update, onUpdateClick)
				.setNegativeButton(_Close, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			builder.create().show();
		}
		
	}
	
}
