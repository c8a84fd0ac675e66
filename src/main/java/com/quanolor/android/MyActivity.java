/*
 * Hosts the game engine's GL view and exposes static bridge methods that native Lua code calls to
 * reach Android features: share intents, video playback, a Facebook session, two game SDKs,
 * analytics, in-app billing and a hidden native text field. Every static method goes through
 * s_Activity, so none may run before onCreate has reached PluginInit. Results travel back to Lua
 * through DispatchLua, which sends a receiver name ("gGameInstance"), a handler name and a flat
 * key/value string array to native code. Activity lifecycle calls are passed both to
 * GiderosApplication and to Gv7PluginManager, whose three handlers are registered in PluginInit
 * before the manager's own OnCreate runs.
 */
package com.quanolor.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.ralbetec.gamesdk.core.RalbetecGameSDK;
import com.ralbetec.facebook.FacebookException;
import com.ralbetec.facebook.FacebookOperationCanceledException;
import com.ralbetec.facebook.FacebookRequestError;
import com.ralbetec.facebook.Request;
import com.ralbetec.facebook.Response;
import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.SessionState;
import com.ralbetec.facebook.UiLifecycleHelper;
import com.ralbetec.facebook.model.GraphUser;
import com.ralbetec.facebook.widget.FacebookDialog;
import com.ralbetec.facebook.widget.WebDialog;
import com.quanolor.android.player.GiderosApplication;
import com.quanolor.android.player.WeakActivityHolder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderio.android.core.TordeRioFriendListCallback;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.TordeRioUserInfoCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the touch listener of the GL view, turning Android motion events into engine touch
 * calls in onTouch.
 */
public class MyActivity extends FragmentActivity implements View.OnTouchListener
{
	  

	
	static {
		// Loaded once when the class is first initialized, so every library is present before
		// onCreate runs and before any of the native methods declared near the end can be called.
		System.loadLibrary("zlib");
		System.loadLibrary("gvfs");
		System.loadLibrary("lua");
		System.loadLibrary("gideros");
		System.loadLibrary("guava7androidplugin");
		System.loadLibrary("json");
		System.loadLibrary("bitop");
		
		// An empty list, handed to GiderosApplication.onCreate in onCreate.
		externalClasses = new String[0];
	}
	  
	/**
	 * Root view of the activity; it holds the GL view, the video layer while a video plays, and
	 * the zero-size holder for the native text field.
	 */
	public RelativeLayout m_MyLayout;
	/**
	 * Always built as a GiderosGLSurfaceView in onCreate, which is why TakeScreenCapture and the
	 * mail capture can cast it.
	 */
	private GLSurfaceView mGLView;
	private static String[] externalClasses;

	/**
	 * Set at the start of PluginInit and read by every static bridge method; a bridge call made
	 * before that point finds null.
	 */
	static MyActivity s_Activity = null;
	
    /**
     * Needs mGLView already built, because it is added to the root layout here; onCreate therefore
     * creates the GL view before calling this.
     */
    void PluginInit() {
    	s_Activity = this;
		// The three handler fields are instance initializers, so they already exist when this
		// runs; registering them here, before Gv7PluginManager's OnCreate in onCreate, lets each
		// handler's onCreate run.
		Gv7PluginManager.shared().addHandler(RalbetecGameSDKHandler, facebookHandler, googlebillingv3Handler);
		m_MyLayout = new RelativeLayout(this);
		m_MyLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
		m_MyLayout.addView(mGLView);
		
		// Builds the video layer up front; it stays detached until Video_Show adds it.
		Video_Init();
		setContentView(m_MyLayout);
				
		// Runs after setContentView, once the GL view is part of the window.
		NativeInit();
		
    }

    void PluginDestroy() {
    	
    }

    
    
	/**
	 * Returns one newline-terminated line per build field, a literal "none" line, the SDK level as
	 * a number, and finally the app's fixed data folder path followed by an empty line, so the
	 * result always ends in two newlines.
	 */
	public static String GetDeviceModel() {    	
    	String device = "";
    	device += Build.BOARD+"\n";
    	
    	device += Build.BOOTLOADER+"\n";
    	device += Build.BRAND+"\n";
    	device += Build.CPU_ABI +"\n";
    	device += Build.CPU_ABI2 +"\n";
    	device += Build.DEVICE +"\n";
    	device += Build.DISPLAY +"\n";
    	device += Build.FINGERPRINT +"\n";
    	device += Build.HARDWARE +"\n";
    	device += Build.HOST +"\n";
    	device += Build.ID +"\n";  	
    	device += Build.MANUFACTURER +"\n";
    	device += Build.MODEL +"\n";
    	device += Build.PRODUCT +"\n";
    	device += "none\n";
    	device += Build.TAGS +"\n";
    	device += Build.TYPE +"\n";
    	device += Build.VERSION.SDK_INT +"\n";
    	device += Build.USER +"\n";
    	
    	// The doubled slashes are kept as written; Java's File treats repeated separators as one
    	// when building paths.
    	device +=  Environment.getExternalStorageDirectory().toString()
				       + "//Android//data//com.apt.publish.sweetmadness//\n\n";    	
    	
    	return device;
    }
        
    
    /**
     * Returns "" when the Wi-Fi service call throws or the reported address is null, so callers
     * never receive null.
     */
    public static String GetDeviceMacAdress() {
    	String macAddress = "";
    	try {
        WifiManager wifiManager = (WifiManager)s_Activity.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wInfo = wifiManager.getConnectionInfo();
    	macAddress = wInfo.getMacAddress();
    	macAddress = macAddress != null ? macAddress : "";
    	}catch(Exception e) {    		
    	}
    	return macAddress;
    }
    
    /**
     * Returns "" in three cases: no telephony service, a null device id, or any exception from the
     * call, which is printed and swallowed.
     */
    public static String GetDeviceID() {    
    	try {
    		TelephonyManager telephonyManager = (TelephonyManager)s_Activity.getSystemService(Context.TELEPHONY_SERVICE);
    		if(telephonyManager != null) {
    			String deviceId = telephonyManager.getDeviceId();
    			deviceId = deviceId != null ? deviceId : "";
    			return deviceId;
    		}

    	}catch(Exception E) {
    		E.printStackTrace();
    	}
    	
		return "";   	

    }
         
    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller owns both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
        
	/**
	 * Gives assets a real file path by copying them once to external storage; the file name is the
	 * MD5 of the asset name plus its extension, and a later call with the same name returns the
	 * existing copy. Returns null when the folder cannot be created, the asset is found under
	 * neither name, or an IOException occurs.
	 */
	File CacheFileFromAssetToSDCard(String filename) {

		try {
				String extension = "";					        
				String hash = md5(filename);
				// Requiring i > 0 means a name with no dot, or whose only dot is its first
				// character, keeps an empty extension, giving a cache name of the hash plus a
				// trailing dot.
				int i = filename.lastIndexOf('.');
				if (i > 0)
					extension = filename.substring(i+1);
				
				// jet
				if ("jet".equals(extension))
				{
					// For an asset named "intro.mp4.jet" the stem "intro.mp4" is taken and its own
					// extension "mp4" is kept, so the cached copy is still named by the real media
					// type.
					extension = filename.substring(0, i);
					i = extension.lastIndexOf('.');
					if (i > 0)
						extension = extension.substring(i+1);
				}
				
				// Example: "intro.mp4" becomes md5("intro.mp4") + ".mp4" inside the versioned
				// _asset folder.
				String actualfilename = hash + "." + extension;				
				String filepath = Environment.getExternalStorageDirectory().toString()
					       + "//Android//data//com.apt.publish.sweetmadness//1.0.1//_asset//" + actualfilename;
				
				File file = new File(filepath);				
				// A hit is decided by the file name alone; the content is not compared with the
				// asset.
				if (file.exists() && file.canRead())					
					return file;
								
				// assume not cached
				
				// make sure cache folder exist
				File cacheFolder = new File(filepath).getParentFile();
				// If mkdirs fails the method returns null before any asset is opened.
				boolean isExist = cacheFolder.exists();
				if (!isExist) {					
					boolean success = false;
					success=  cacheFolder.mkdirs();
					if(!success)
				  	return null;
				}
						   	  		
				AssetManager assetManager = s_Activity.getAssets();
			  InputStream in = null;
			  
			  
			  // The plain name is tried first and the ".jet" name only when opening it throws; if
			  // both fail nothing is created on disk.
			  try
			  {
			  	in = assetManager.open(filename);
			  }
			  catch (Exception e)
			  {
			  	// try .jet
			  	try
			  	{
			  		in = assetManager.open(filename + ".jet");
			  	}
			  	catch (Exception e2)
			  	{
			  		return null;
			  	}
			  }
				  
		  	// The target file is created only after an input stream exists, so a missing asset
		  	// never leaves an empty cache file.
		  	file.createNewFile();			  	
		  	OutputStream out = new FileOutputStream(file);
		  	copyFile(in, out);
			  
			// Both streams are closed only on the success path; an IOException during the copy
			// jumps to the catch below and the method returns null.
			in.close();	  
			out.flush();
			out.close();	
			
			return file;
		} catch (IOException e) {						
			e.printStackTrace();
		}
		
		return null;

	}

    
    /**
     * Pending screen-capture request; CaptureScreen only stores its arguments here and raises the
     * flag.
     */
    static boolean sRequireCapture = false;
    static String  sRequireCaptureFilename = "noname";
    static int  sRequireCaptureWidth = 0;
    static int  sRequireCaptureHeight = 0;    
     
    /**
     * Records the request and returns at once without capturing anything itself.
     */
    public static void CaptureScreen(String filename, int w, int h) {
    	 sRequireCapture = true;
    	 sRequireCaptureFilename = filename;
    	 sRequireCaptureWidth = w;
    	 sRequireCaptureHeight = h;
    	  
    }
    
	
	/**
	 * Writes the bitmap as a PNG under a fixed gallery subfolder of external storage plus fulldir
	 * and returns the absolute path, or null when every numbered name is taken or any exception
	 * occurs.
	 */
	static String SaveBitmap(Bitmap bitmap, String fulldir, String baseName, boolean auto_incr) {
		try {
			String subfolder = "guava7/gallery/sweetmadness/" + fulldir;
			File sdcard = Environment.getExternalStorageDirectory();
			File pictureDir = new File(sdcard, subfolder);
			pictureDir.mkdirs();

			File f = null;
			// In auto mode the first unused name among baseName1.png to baseName1023.png is taken;
			// otherwise baseName.png is used and an existing file of that name is overwritten.
			if (auto_incr) {
				// Example: with photo1.png and photo2.png present the loop stops at photo3.png; if
				// all 1023 exist, f is left at the last name tried, which the check below catches.
				for (int i = 1; i < 1024; ++i) {
					String name = baseName + i + ".png";
					f = new File(pictureDir, name);
					if (f.exists())
						continue;

					break;
				}

				if (f.exists())
					return null;
			} else {
				String name = baseName + ".png";
				f = new File(pictureDir, name);
			}
			 			 			 			 
			String fn = f.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(fn);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			return fn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
		

	}
    
    /**
     * A null parameter array selects the no-argument native call instead of passing null through.
     */
    static void CallLua(String func, String[] p) {
    	if (p == null)
    		NativeLuaBridgeCallNoParam(func);
    	else
    		NativeLuaBridgeCall(func, p);
    }

    static void CallLua(String func) {    		
    	NativeLuaBridgeCallNoParam(func);
    }
    
    /**
     * keys_value alternates keys and values, for example {"action","login","status","fail"}, and
     * is passed unchanged to the native dispatcher.
     */
    static void DispatchLua(String receiver, String func, String[] keys_value) {    		
    	NativeLuaBridgeDispatchEvent(receiver, func, keys_value);
    }
    
    static void DispatchLua(String receiver, String func) {    		
    	// Sends an empty key/value array rather than null.
    	NativeLuaBridgeDispatchEvent(receiver, func, new String[0]);
    }
    

    	
    //
    // FACEBOOK
    //
    private GraphUser facebookUser;
    
 	/**
 	 * When the asset cannot be opened the exception is printed and the null stream is still passed
 	 * on to decodeStream.
 	 */
 	private static Bitmap GetBitmapFromAsset(String strName)
	{
	    AssetManager assetManager = s_Activity.getAssets();
	 
	    InputStream istr = null;
	    try {
	        istr = assetManager.open(strName);
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	 
	    return BitmapFactory.decodeStream(istr);
	}
        
    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or "" if hashing throws.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
             
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns negative bytes into 0 to 255 before formatting; a byte
                // of 0x0a gives "a", which the loop pads to "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
             
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return "";
    }
	
    /**
     * The argument is a package name; returns 1 when the package manager knows it and 0 when it
     * throws NameNotFoundException.
     */
    public static int HasInstalledApp(String uri) {
    	PackageManager pm = s_Activity.getPackageManager();
    	boolean app_installed = false;
    	try {
    	   pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
    	   app_installed = true;
    	}
    	catch (PackageManager.NameNotFoundException e) {
    	   app_installed = false;
    	}
    	return app_installed ? 1 : 0;
    }
    
    /**
     * Sends plain text straight to the Facebook app by targeting its activity explicitly; if the
     * app is not installed no activity matches and nothing happens or is reported.
     */
    static void ShareActionFacebook_Status(final String message) {

    	s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			try {    				
    				// Built before the query, so only activities that accept ACTION_SEND with
    				// text/plain are returned.
    				Intent shareIntent = new Intent(Intent.ACTION_SEND);
    				shareIntent.setType("text/plain");
    				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    				PackageManager pm = s_Activity.getPackageManager();
    				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
    				for (ResolveInfo app : activityList) {
    					// The first handler whose package name equals the Facebook app's package
    					// is used and the loop stops there.
    					if (app.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")){
    						ActivityInfo activity = app.activityInfo;
    						ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
    						shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    								Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    						shareIntent.setComponent(name);
    						s_Activity.startActivity(shareIntent);
    						break;
    					}
    				}
    			}
    			catch (Exception E) {
    				E.printStackTrace();
    			}
    		}
    	});

    }
    

	/**
	 * Shares an image with text through the Facebook app; the image is a file path when one
	 * exists, otherwise an asset name, and it is re-saved first so the shared copy is always a PNG
	 * file.
	 */
	static void ShareActionFacebook_Image(final String message, final String image) {
		s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			try
    			{
    				Intent shareIntent = new Intent(Intent.ACTION_SEND);
    				shareIntent.setType("image/png");
    				// Any failure inside run, including a null path from SaveBitmap, is printed
    				// and swallowed, so no share starts and Lua gets no event.
    				Bitmap b;
    				File file = new File(image);							
    				if (file.exists())
    				{
    					b = BitmapFactory.decodeFile(image);
    				}
    				else
    				{
    					b = GetBitmapFromAsset("assets/" + image);
    				}

    				// The name depends only on the source image, so sharing the same image again
    				// overwrites shared/fb_<md5>.png instead of adding files.
    				String filename = SaveBitmap(b, "shared", "fb_" + md5(image), false);
    				file = new File(filename);
    				// A file: URI is built for EXTRA_STREAM and added only once a Facebook handler
    				// is found.
    				Uri U =  Uri.fromFile(file);

    				PackageManager pm = s_Activity.getPackageManager();
    				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
    				for (ResolveInfo app : activityList) {
    					if (app.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")){
    						ActivityInfo activity = app.activityInfo;
    						ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
    						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    						shareIntent.putExtra(Intent.EXTRA_STREAM, U);
    						shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
    								Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    						shareIntent.setComponent(name);
    						s_Activity.startActivity(shareIntent);
    						break;
    					}
    				}
    			}
    			catch (Exception E)
    			{
    				E.printStackTrace();
    			}
    		}
    	});
	}

    
    /**
     * Any handler whose package starts with "com.twitter." confirms that the app is present; the
     * component then started is the fixed composer activity, not the one that matched.
     */
    static void ShareActionTwitter_Tweet(final String message) {

    	s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			try {    				
    				Intent shareIntent = new Intent(Intent.ACTION_SEND);
    				shareIntent.setType("text/plain");
    				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    				PackageManager pm = s_Activity.getPackageManager();
    				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
    				for (ResolveInfo app : activityList) {
    					if (app.activityInfo.packageName.toLowerCase().startsWith("com.twitter.")){
							ActivityInfo activityInfo = app.activityInfo;
							// The component name is a constant, so a Twitter app without this
							// composer activity makes startActivity throw, which the catch below
							// prints.
							ComponentName name=new ComponentName("com.twitter.android","com.twitter.android.composer.ComposerActivity");
							shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							shareIntent.setComponent(name);
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							s_Activity.startActivity(shareIntent);
    						break;
    					}
    				}
    			}
    			catch (Exception E) {
    				E.printStackTrace();
    			}
    		}
    	});

    }
    

    
	/**
	 * Both sizes are parsed on the calling thread, so non-numeric text throws
	 * NumberFormatException to the caller before any capture starts.
	 */
	static void TakeScreenCapture(String strMaxWidth, String strMaxHeight, String pathDir, String filename) {
    	int maxWidth = Integer.parseInt(strMaxWidth);
    	int maxHeight = Integer.parseInt(strMaxHeight);
		// pathDir is appended directly to the storage root, so it needs a leading separator, for
		// example "/shots" giving "<root>/shots".
		String storageDirectory =  Environment.getExternalStorageDirectory().getAbsolutePath() + pathDir;
		// The capture runs on the renderer that mGLView holds; this method returns without
		// reporting whether the file was written.
		GiderosGLSurfaceView view = (GiderosGLSurfaceView)s_Activity.mGLView;
		view.mRenderer.CaptureScreenWithMaxSize(maxWidth, maxHeight, storageDirectory, filename);
	}
    
    

    /**
     * Shares a PNG taken earlier, normally by TakeScreenCapture with the same pathDir and
     * filename, through the Facebook app.
     */
    static void ShareActionFacebook_ScreenCapture(final String pathDir, final String filename) {
    	s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			try
    			{
    				Intent shareIntent = new Intent(Intent.ACTION_SEND);
    				shareIntent.setType("image/png");
    				String storageDirectory =  Environment.getExternalStorageDirectory().getAbsolutePath() + pathDir;
    				File file = new File(storageDirectory, filename+".png");
    				// When the file is missing or unreadable the intent is still sent, only
    				// without EXTRA_STREAM.
    				if (file.exists() && file.canRead()){    				
    					Uri U = Uri.parse("file://"+ file.getAbsolutePath());
    					shareIntent.putExtra(Intent.EXTRA_STREAM, U);    										
    				}

    				PackageManager pm = s_Activity.getPackageManager();
    				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
    				for (ResolveInfo app : activityList) {
    					if (app.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")){
    						ActivityInfo activity = app.activityInfo;
    						ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);    				        
    						shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    						// The read-URI grant is added together with the new-task flags so the
    						// receiving app may open the attached file.
    						shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION |
    								Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    						shareIntent.setComponent(name);
    						s_Activity.startActivity(shareIntent);
    						break;
    					}
    				}
    			}
    			catch (Exception E)
    			{
    				E.printStackTrace();
    			}
    		}
    	});
	}
    
    
    /**
     * Leaves the choice of app to the system and runs on the calling thread; with no text handler
     * installed startActivity throws ActivityNotFoundException.
     */
    static void ShareAction_Status(String message) {
    	Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	sendIntent.putExtra(Intent.EXTRA_TEXT, message);
    	sendIntent.setType("text/plain");
    	s_Activity.startActivity(sendIntent);
	}
    
    /**
     * Builds a mailto: URI by plain concatenation, so email, subject and body go in exactly as
     * given, with no encoding added.
     */
    static void ShareAction_SendMail(String email, String subject, String body) {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
    	Uri data = Uri.parse("mailto:"
    			+ email
    			+ "?subject=" + subject + "&body=" + body);
    	intent.setData(data);
    	s_Activity.startActivity(intent);
	}	
	

	/**
	 * Sends a mail with the current screen attached, choosing the first installed activity whose
	 * class name contains "mail".
	 */
	static void ShareAction_SendMailWithScreenCapture(final String email, final String subject, final String body) {

    	s_Activity.runOnUiThread(new Runnable() {
    		// Field initializers run when the Runnable is constructed, so the capture happens
    		// synchronously on the calling thread before the work is posted; run later only reads
    		// the stored result.
    		boolean att = ((GiderosGLSurfaceView)s_Activity.mGLView).mRenderer.CaptureScreen(0, 0, "screenshot_for_email", null);
    		@Override
    		public void run() {
    			try
    			{
    				// The capture name "screenshot_for_email" is looked for as a .png in the app's
    				// fixed data folder.
    				String extStorageDirectory = Environment.getExternalStorageDirectory().toString()
    						+ "//Android//data//com.apt.publish.sweetmadness//";
    				Intent intent = new Intent(Intent.ACTION_SEND);
    				intent.setType("text/plain");
    				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    				intent.putExtra(Intent.EXTRA_TEXT, body);
    				File folder =    Environment.getExternalStorageDirectory();

    				File file = new File(extStorageDirectory, "screenshot_for_email.png");
    				// The attachment is added only when the capture reported success and the file
    				// can be read; otherwise the mail goes out as text only.
    				if (att && file.exists() && file.canRead()){    				
    					Uri U = Uri.parse("file://"+ file.getAbsolutePath());
    					intent.putExtra(Intent.EXTRA_STREAM, U);    										
    				}

    				PackageManager pm = s_Activity.getPackageManager();    				
    				List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

    				for (ResolveInfo app : activityList) {
						// The match is case-sensitive, so class names that contain only "Mail" are
						// skipped.
						if (app.activityInfo.name.contains("mail")) {
							ActivityInfo activity = app.activityInfo;
							ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

							intent.setComponent(name);
							s_Activity.startActivity(intent);
							break;
						}
					}  
    			}
    			catch (Exception E)
    			{
    				E.printStackTrace();
    			}
    		}
    	});

	}		
	
	/**
	 * Like the Facebook image share but with no app targeted and run on the calling thread; the
	 * saved copy uses the "common_" prefix.
	 */
	static void ShareAction_Image(String message, String image) {
		Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	
    	Bitmap b;
		File file = new File(image);							
		if (file.exists())
		{
			b = BitmapFactory.decodeFile(image);
		}
		else
		{
			b = GetBitmapFromAsset("assets/" + image);
		}
		
    	{			
	    	// If SaveBitmap returns null, new File(null) throws NullPointerException here and
	    	// nothing catches it in this method.
	    	String filename = SaveBitmap(b, "shared", "common_" + md5(image), false);
	    	file = new File(filename);
			Uri U =  Uri.fromFile(file);    	    	
			sendIntent.setType("image/png");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.putExtra(Intent.EXTRA_STREAM, U);
    	}    	    	

    	// With no matching handler startActivity throws ActivityNotFoundException to the caller.
    	s_Activity.startActivity(sendIntent);
        	
	}
    
    /**
     * Opens a Facebook page, in the app when its package is installed and otherwise in the
     * browser.
     */
    static void ShareAction_OpenPage(String facebookID) {
	    Intent facebookAppIntent;
		try {
			// Used only as a presence test: getPackageInfo throws when the package is missing,
			// which moves control to the web URL.
			s_Activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + facebookID));
		} catch (Exception e) {
			facebookAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookID));
		}
		if (facebookAppIntent != null)
		{					
			facebookAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			s_Activity.startActivity(facebookAppIntent);
		}		
	}    
    
   
    /**
     * Restarts the app: an alarm launches this activity 100 ms from now and the process then
     * exits.
     */
    static void guava7ResetGame()
    {
    	Context context = s_Activity;
        Intent mStartActivity = new Intent(context, MyActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so
        // repeated resets leave a single launch.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity,
                                                            PendingIntent.FLAG_CANCEL_CURRENT);
        
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // Ends the whole process at once; onPause, onStop and onDestroy do not run.
        System.exit(0);
    }    
    

	//VIDEO 
	RelativeLayout mVideoLayout;
    VideoView mVideoView;
    MediaController mMediaController;

    /**
     * Builds the black full-screen video layer with a centred VideoView and media controller; both
     * completion and error call Video_Hide, so Lua receives bridge_OnEndVideo either way.
     */
    void Video_Init()
    {
    	mVideoLayout = new RelativeLayout(this);
    	mVideoLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	// The alpha byte is 0xff, so the layer is opaque black around the video.
    	mVideoLayout.setBackgroundColor(0xff000000);
    	
        mVideoView = new VideoView(this);
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // -1 is RelativeLayout.TRUE; any non-zero value enables the rule.
        rl_params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setLayoutParams(rl_params);
        mVideoLayout.addView(mVideoView);        
        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mVideoView);

        // The VideoView acts as its own MediaPlayerControl for the controller.
        mMediaController.setMediaPlayer(mVideoView);             

        mVideoView.setMediaController(mMediaController); 
        // Runs when playback reaches the end, removing the layer and reporting the end to Lua.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer vmp) {
				Video_Hide();
			}
		});
        
        // Returning false leaves the default error handling of the video view in place after the
        // layer is hidden.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Video_Hide();
				return false;
			}
		});
        
    }
    
    /**
     * Plays an asset video full screen over the game; the asset is first copied to a file because
     * VideoView plays from a URI.
     */
    static void Video_Show(final String filename) {

    	s_Activity.runOnUiThread(new Runnable() {
    		public void run() {
    			// The copy, or the cache lookup, runs on the UI thread inside this Runnable.
    			File file = s_Activity.CacheFileFromAssetToSDCard(filename);
    			if (file != null && file.exists()) {
    				Uri vidUri = Uri.fromFile(file); 
    				// The layer must not already be attached: adding a view that has a parent
    				// throws IllegalStateException, so Video_Hide has to run between two shows.
    				s_Activity.m_MyLayout.addView(s_Activity.mVideoLayout);
    				// The video surface is drawn above the GL surface, which is also a
    				// SurfaceView.
    				s_Activity.mVideoView.setZOrderOnTop(true);
    				s_Activity.mVideoView.setVideoURI(vidUri);
    				s_Activity.mVideoView.requestFocus();
    				s_Activity.mMediaController.show();
    				s_Activity.mVideoView.start();
    			}
    			else {
    				// When the file cannot be produced the end event is sent at once, so Lua
    				// handles a missing video the same way as a finished one.
    				DispatchLua("gGameInstance", "bridge_OnEndVideo", new String[0]);
    			}
    		}
    	});

	}

    /**
     * Detaches the video layer, stops playback, hides the controls and always dispatches
     * bridge_OnEndVideo.
     */
    static void Video_Hide() {

    	s_Activity.runOnUiThread(new Runnable() {
    		public void run() {
    			// The layer is removed before playback stops, so the game view shows again at
    			// once.
    			s_Activity.m_MyLayout.removeView(s_Activity.mVideoLayout);
    			s_Activity.mVideoView.stopPlayback();
    			s_Activity.mMediaController.hide();
    			// Both completion and error end here, so this is the single place the end event is
    			// sent from.
    			DispatchLua("gGameInstance", "bridge_OnEndVideo", new String[0]);
    		}
    	});

    }

	//RalbeTec	
	public PublicKey m_googlebillingv3Pub = null;
	/**
	 * Set by RalbetecGameSDK_Init; all three must be non-empty for initialization to start.
	 */
	private String configURL = "";
	private String apiKey = "";
	private String sandboxApiKey = "";

	/**
	 * Set true only by the init success callback; login, logout and onDestroy check it before
	 * touching agsdk.
	 */
	boolean isRalbetecGameSDKInited = false;
	boolean isTordeRioInited = false;
	/**
	 * Stores the configuration on the activity and, only when all three values are non-empty,
	 * starts SDK init on the UI thread. A success event is dispatched to Lua; no event is sent
	 * when a value is empty.
	 */
	static void RalbetecGameSDK_Init(String configUrl,String apiKey, String sandboxApiKey)
	{

		s_Activity.configURL = configUrl;
		s_Activity.apiKey = apiKey;
		s_Activity.sandboxApiKey = sandboxApiKey;
		// An empty value skips initialization silently, leaving isRalbetecGameSDKInited false.
		if (!s_Activity.configURL.equals("") && !s_Activity.apiKey.equals("") && !s_Activity.sandboxApiKey.equals(""))
		{
			s_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// agsdk is assigned in RalbetecGameSDKHandler.onCreate, so this call has to
					// come after activity creation.
					if(!s_Activity.agsdk.isUserLogin(s_Activity)) {
						s_Activity.agsdk.setAutoLogin(false);
					}
					else
						s_Activity.agsdk.setAutoLogin(true);
					
					// Auto-login was just set to match whether a user is already signed in, so
					// only an existing session is restored automatically.
					s_Activity.agsdk.init(s_Activity, s_Activity.configURL, false, "", s_Activity.apiKey, s_Activity.sandboxApiKey, new RalbetecGameSDK.RalbetecSDKInitCallback() {

						@Override
						public void onInitSuccess() {
							
							s_Activity.isRalbetecGameSDKInited = true;
				        	DispatchLua("gGameInstance", "bridge_RalbetecGameSDK_Event", new String[]{
				        			"action","init",
				        			"status","success",						        		               		 
				            });
						}
					});
				}
			});
		}

    }

	/**
	 * Starts a manual login when the SDK exists and is initialized; the outcome arrives as one of
	 * the broadcasts registered in RalbetecGameSDKHandler, not here.
	 */
	static void RalbetecGameSDK_Login()
	{
		s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// With agsdk present but not yet initialized the call is ignored with no event;
				// only a missing SDK sends a fail event.
				if (s_Activity.agsdk != null) {
					if (s_Activity.isRalbetecGameSDKInited)
						s_Activity.agsdk.manualLogin();
				}
				else
				{

		        	DispatchLua("gGameInstance", "bridge_RalbetecGameSDK_Event", new String[]{
		        			"action","login",
		        			"status","fail",             		               		 
		            });
				}
			}
		});
    }

	/**
	 * Runs on the calling thread and returns 1 only when the SDK exists and reports a logged-in
	 * user.
	 */
	static int RalbetecGameSDK_isUserLogin()
	{
		if (s_Activity.agsdk != null && s_Activity.agsdk.isUserLogin(s_Activity))
			return 1;
		return 0;
    }
	
	/**
	 * Logs out only when the SDK is initialized and a user is logged in; nothing is dispatched
	 * from here.
	 */
	static void RalbetecGameSDK_Logout()
	{
		s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (s_Activity.agsdk != null) {
					if (s_Activity.isRalbetecGameSDKInited && s_Activity.agsdk.isUserLogin(s_Activity))
						s_Activity.agsdk.logout();
				}
			}
		});
    }
	
	
	//TordeRio

	static void TordeRio_ShowHome()
	{
		s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// Like the other TordeRio view calls, this acts only when the SDK object exists
				// and isTordeRioInited is true, and is otherwise a silent no-op.
				if (s_Activity.tordeRioSDK != null) {
					if (s_Activity.isTordeRioInited)
						s_Activity.tordeRioSDK.showHome();
				}
			}
		});
    }
	
	static void TordeRio_ShowLeaderboard()
	{
		s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (s_Activity.tordeRioSDK != null) {
					if (s_Activity.isTordeRioInited)
						s_Activity.tordeRioSDK.showLeaderBoard();
				}
			}
		});
    }
	
	static void TordeRio_ShowChat()
	{
		s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (s_Activity.tordeRioSDK != null) {
					if (s_Activity.isTordeRioInited)
						s_Activity.tordeRioSDK.showChat();
				}
			}
		});
    }
	
	/**
	 * Only the exact string "true" shows the button; any other value, "TRUE" included, hides it.
	 */
	static void TordeRio_SetTordeRioButtonVisible(final String status)
	{
		s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if (s_Activity.tordeRioSDK != null) {
					if (s_Activity.isTordeRioInited) {
						if (status.equals("true"))
							s_Activity.tordeRioSDK.showTordeRioButton();
						else
							s_Activity.tordeRioSDK.hideTordeRioButton();
					}
				}
			}
		});
    }
	
	/**
	 * Reports through bridge_TordeRio_Event: success carries a "data" key, an SDK error an "error"
	 * key, and an SDK that is not ready sends a fail with neither.
	 */
	static void TordeRio_GetUserInfo() 
	{
        // Runs on the calling thread; the callbacks dispatch from whatever thread the SDK uses.
        if (s_Activity.tordeRioSDK != null && s_Activity.isTordeRioInited) {
        	s_Activity.tordeRioSDK.getUserInfo(new TordeRioUserInfoCallback() {
				@Override
				public void onGetUserInfoSuccess(String data) {
					DispatchLua("gGameInstance", "bridge_TordeRio_Event", new String[]{
		        			"action","getuserinfo",
		        			"status","success",
		        			"data", data                		 
		            });
				}

				@Override
				public void onGetUserInfoError(String data) {
					DispatchLua("gGameInstance", "bridge_TordeRio_Event", new String[]{
		        			"action","getuserinfo",
		        			"status","fail",
		        			"error", data                		 
		            });
				}
			});
        }
        else
        {
        	DispatchLua("gGameInstance", "bridge_TordeRio_Event", new String[]{
        			"action","getuserinfo",
        			"status","fail"	              		 
            });        	
        }
				
    }	
	
	/**
	 * limit must be numeric text, since it is parsed on the calling thread; cursor goes through
	 * unchanged for paging.
	 */
	static void TordeRio_GetUserFriendList(String limit, String cursor) {
        if (s_Activity.tordeRioSDK != null && s_Activity.isTordeRioInited) {
        	// Results are dispatched with action "getuserfriendlist", in the same data/error shape
        	// as GetUserInfo.
        	s_Activity.tordeRioSDK.getFriendList(Integer.parseInt(limit), cursor, new TordeRioFriendListCallback() {
				
				@Override
				public void onGetFriendListSuccess(String data) {
					DispatchLua("gGameInstance", "bridge_TordeRio_Event", new String[]{
		        			"action","getuserfriendlist",
		        			"status","success",
		        			"data", data                		 
		            });
				}
				
				@Override
				public void onGetFriendListError(String data) {
					DispatchLua("gGameInstance", "bridge_TordeRio_Event", new String[]{
		        			"action","getuserfriendlist",
		        			"status","fail",
		        			"error", data                		 
		            });
				}
			});
        }
        else
        {
        	DispatchLua("gGameInstance", "bridge_TordeRio_Event", new String[]{
        			"action","getuserfriendlist",
        			"status","fail"	              		 
            });        	
        }
    }
	
	/**
	 * Submits to leaderboard id "1" only; nothing is sent back to Lua, and a non-numeric score
	 * throws before the check matters.
	 */
	static void PostScore_Leaderboard(String score)
	{
        //postScore
		if (s_Activity.tordeRioSDK != null && s_Activity.isTordeRioInited) {
			// An SDK that is not ready drops the score with no error.
			s_Activity.tordeRioSDK.submitScore("1", Integer.parseInt(score));
		}
	}
	
	
//Facebook
	
	
    public static void FbLogin() {
    	// Passes true, so with no open session the Facebook login UI opens; the result returns
    	// through the status callback set up in facebookHandler.
    	s_Activity.runOnUiThread(new Runnable() {
			public void run() {
		    	s_Activity._fbFetchUserInformationAndLogin(true);
			}
		});
	}
    
    public static void FbLogout() {
    	s_Activity.runOnUiThread(new Runnable() {
			public void run() {
		    	s_Activity.facebookLogout();
			}
		});
	}
    
    /**
     * Reflects the cached facebookUser, not the session, so it stays 0 after login until the /me
     * request has finished.
     */
    public static int FBIsLoggedIn() {
    	return s_Activity.isLoggedInFb() ? 1 : 0;
    }
    
    /**
     * Returns a JSON object with id and name of the cached user, or the four-letter string "null"
     * when no user is cached.
     */
    public static String FbGetUserInfo() {
    	return s_Activity.facebookUser != null ?
    		                               String.format("{\"id\": \"%s\",\"name\": \"%s\"}", s_Activity.facebookUser.getId(), s_Activity.facebookUser.getName(), s_Activity.facebookUser.getLink())
    		                               : "null";
    }
    
    public static void FBFeed(final String name, final String caption, final String description, final String link, final String picture) {
    	s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				s_Activity._FbShareDialog(name, caption, description, link, picture);
			}
		});
    }
    
    public static void FbInvite(final String message) {
    	s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				s_Activity._FbSendRequestDialog(message);
			}
		});
    }
   
    public static void FbGetInstalledFriends() {
    	s_Activity.runOnUiThread(new Runnable() {
			public void run() {
				s_Activity._fbFetchUserInstalledFriends();
			}
		});
    	
	}
    
    
    /**
     * Same page logic as ShareAction_OpenPage, but run on the calling thread and opened as a new
     * document instead of with new-task flags.
     */
    public static void FBOpenPageInFacebookApp(final String facebookID) {  	
    	Intent facebookAppIntent;
		try {
			s_Activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			facebookAppIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("fb://page/" + facebookID));
		} catch (Exception e) {
			facebookAppIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/"
							+ facebookID));
		}
		if (facebookAppIntent != null)
		{					
			
			// FLAG_ACTIVITY_NEW_DOCUMENT is a platform constant added in API 21.
			facebookAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			s_Activity.startActivity(facebookAppIntent);
		}		
	}
    
    
    
    /**
     * True only after a /me request has stored a user; facebookLogout clears it.
     */
    public boolean isLoggedInFb() {
    	return facebookUser != null;
    }
    
    /**
     * Fetches friends who use the app and sends them to Lua as a JSON array string; without the
     * user_friends permission no request is made and no event is sent.
     */
    public void _fbFetchUserInstalledFriends() {
    	Session session = Session.getActiveSession();
        // The active session must exist here; this method does not check for null.
        if (session.getPermissions().contains("user_friends")) {

          Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {

            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
            	FacebookRequestError error =  response.getError();
                if (error != null) {
                  handleError(error, false);
                  DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
			              		"action","installedfriends",
			              		"data", "[]"
                  		});
                } else if (session == Session.getActiveSession()) {
                	// The JSON is assembled by hand: every user but the last is followed by a
                	// comma. Example: users 1/Ann and 2/Bo give [{"id": "1","name": "Ann"},{"id":
                	// "2","name": "Bo"}], and an empty list gives [].
                	String re = "[";
                	int listCount = users.size();
                	if (listCount>0) {
                		// listCount-1 leaves the last user for the line below, which writes it
                		// without a trailing comma.
                		for (int i = 0; i < listCount-1; ++i)
                		{
                			GraphUser u = users.get(i);
                			re += String.format("{\"id\": \"%s\",\"name\": \"%s\"},", u.getId(), u.getName(), u.getLink());
                		}
                		// The link is a third format argument, but the format string has only two
                		// placeholders, so only id and name appear.
                		re += String.format("{\"id\": \"%s\",\"name\": \"%s\"}", users.get(listCount-1).getId(), users.get(listCount-1).getName(), users.get(listCount-1).getLink());
                	}
                	re += "]";
						              	
                	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
		              		"action","installedfriends",
		              		"data", re	             		 
                		});
                  
                }
              }
            });

          	// Only the name field is requested; the id comes with every Graph user.
          	Bundle params = new Bundle();
          	params.putString("fields","name");
	        friendsRequest.setParameters(params);
	        friendsRequest.executeAsync();
        }
	}
    
    /**
     * Only the logout flag has an effect; with false the error is dropped after the caller's own
     * handling.
     */
    void handleError(FacebookRequestError error, boolean logout) {
        if(logout) {
    		facebookLogout();
        }
    }
    
    /**
     * Completes a Facebook login: with an open session it fetches /me once and caches the user,
     * with a user already cached it just sends the login event, and with no open session it opens
     * one when autosignin is true.
     */
    public void _fbFetchUserInformationAndLogin(final boolean autosignin) {
		Session session = Session.getActiveSession();
	    // A closed or missing session falls to the prompt branch at the end.
	    if(session != null && session.isOpened()) {	    
	    	    
	    	// A cached user skips the network request and the login event is sent at once.
	    	if(!isLoggedInFb()) {

	            Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
	                @Override
	                public void onCompleted(GraphUser user, Response response) {	                    
	                	FacebookRequestError error = response.getError();
	                    if (error != null) {
	                      // Check error and take action
	                    	handleError(error, true);
	                    } else if (session == Session.getActiveSession()) {
	                      // The user is cached before the event, so Lua calls made from the login
	                      // handler already see a logged-in state.
	                      s_Activity.facebookUser = user;	                      
	                      DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
	                      		"action","login"		              		 
	                      		});
	                    } else {
	                    	// Reached when the active session changed while the request ran; the
	                    	// stale result is dropped and the user is logged out.
	                    	handleError(error, true);
	                    }        	                    
	                }
	            });
	            meRequest.executeAsync();
	        } else {
	        	// Sends the same login event shape as a fresh fetch, so Lua cannot tell the two
	        	// apart.
	        	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
	              		"action","login"		              		 
	              		});
				
			}

		} else {
	        // prompt the user for a basic set of permissions.
			if (autosignin)
	            Session.openActiveSession(this, /*allowLoginUI*/true, null);
	    }
	    
	    
	}
	    
    /**
     * facebookUser is cleared before the session closes, so when the status callback sees the
     * closed session isLoggedInFb is already false and it does not call this method again.
     */
    public void facebookLogout() {
    	facebookUser = null;
		Session session = Session.getActiveSession();
		// Also wipes the stored token, so the next login needs the UI again.
		session.closeAndClearTokenInformation();
		
	    DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
	      		"action","logout"
	      		});
	}	
    
	/**
	 * Prefers the native share dialog of the Facebook app, whose result returns through
	 * facebookHandler.onActivityResult, and falls back to the web feed dialog otherwise.
	 */
	private void _FbShareDialog(String name, String caption, String description, String link, String picture) {
		// Check if the Facebook app is installed and we can present the share dialog
		boolean can_show = FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

		if (can_show) {
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this)
	        .setLink(link)
	        .setName(name)
	        .setCaption(caption)
	        .setDescription(description)
	        .setPicture(picture);

			FacebookDialog shareDialog = builder.build();
			// Tracking the pending call lets UiLifecycleHelper match the dialog's activity result
			// to it later.
			s_Activity.fbUiLifecycleHelper.trackPendingDialogCall(shareDialog.present());

		} else {
			// Used when the Facebook app is missing or cannot present the share dialog.
			_FbPublishFeedDialog(name, caption, description, link, picture);
		}
	    
	}
	

	/**
	 * Shows the web feed dialog with the given fields and maps its outcome to a "feed" event:
	 * success, cancel, or error.
	 */
	private void _FbPublishFeedDialog(String name, String caption, String description, String link, String picture) {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", picture);

        Session session = Session.getActiveSession();
        // The web dialog needs an open session; without one an error event is sent and no dialog
        // is shown.
        if(session != null && session.isOpened()){
    		
		
        WebDialog feedDialog = (
		        new WebDialog.FeedDialogBuilder(s_Activity,
		            Session.getActiveSession(),
		        params))
		        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		            @Override
		            public void onComplete(Bundle values,
		                FacebookException error) {
		                // A null error with no post_id means the user closed the dialog, so it is
		                // reported as cancel.
		                if (error == null) {
		                    // When the story is posted, echo the success
		                    final String postId = values.getString("post_id");
		                    if (postId != null) {
		                    	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
		                      		"action","feed",
		                      		"status","success"
		                      		});
		                    } else {
		                        // User clicked the Cancel button
		                    	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
		                          		"action","feed",
		                          		"status","cancel"
		                          		});
		                    }
		                } else if (error instanceof FacebookOperationCanceledException) {
		                	// A cancel exception is reported the same way as closing without
		                	// posting.
		                	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
	                      		"action","feed",
	                      		"status","cancel"
	                      		});
	                    } else
			               {
			               	// Generic, ex: network error
			               	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
		                      		"action","feed",
		                      		"status","error"
		                      		});	
			               }
		            }

		        }).build();
		    	feedDialog.show();
	        
	    } else {	
        	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
	      		"action","feed",
	      		"status","error"
	      		});	            
	    }
	    
	}
	   
	    
    /**
     * Shows the request dialog; the result is an "invite" event, with success carrying the
     * recipient ids as a JSON array string.
     */
    private void _FbSendRequestDialog(String message) {
        Bundle params = new Bundle();
        params.putString("message", message);
        
        // Unlike the feed dialog, the active session is passed without checking that it is open.
        WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(s_Activity,
                    Session.getActiveSession(),
                    params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                         public void onComplete(Bundle values,
                            FacebookException error) {
                            // A cancel exception becomes status "cancel"; any other error becomes
                            // "error".
                            if (error != null) {

                    	    	if (error instanceof FacebookOperationCanceledException) {
                                // User clicked the cancel button
                            		DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
    	                      		"action","invite",
    	                      		"status","cancel"
    	                      		});
                                } else {
                                // Generic, ex: network error
                                	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
        		                      		"action","invite",
        		                      		"status","error"
        		                      		});	
                                }
                            } else {
                                // A request id means the request was sent; without one the dialog
                                // was closed and cancel is sent.
                                final String requestId = values.getString("request");
                                if (requestId != null) {
                                   //Means request was sent successfully
                                	
                                	ArrayList<String> list = new ArrayList<String>();

                                	// Recipients come back as separate bundle keys, and the loop
                                	// collects the value of every key containing "to".
                                	Set<String> ks = values.keySet();
                                    Iterator<String> i = ks.iterator();
                                    String key;

                                    while(i.hasNext()) {
                                        key = i.next();
                                        // Example: keys "request", "to[0]" and "to[1]" give the
                                        // list of the two "to" values; "request" does not contain
                                        // "to", so it is skipped.
                                        if (key.contains("to")) {
                                        	list.add(values.getString(key));
                                        }
                                    }
                                    
                            		// JSONArray quotes each id, so the result reads like
                            		// ["111","222"].
                            		JSONArray jsArray = new JSONArray(list);
                                	                                	
                            		DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
		                      		"action","invite",
		                      		"status","success",
		                      		"users", jsArray.toString()
		                      		});
                                } else {
                                	DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
		                      		"action","invite",
		                      		"status","cancel"
		                      		});
                                }
                            } 
                            
                        }})
                    .build();
        requestsDialog.show();

    }
    
    
  	//GA 
    Tracker ga_Tracker = null;

    /**
     * Must run before any tracking call; the tracker field is null until then.
     */
    static void GA_Init(String property_id) {
        s_Activity.ga_Tracker = GoogleAnalytics.getInstance(s_Activity).newTracker(property_id);
    }
    
    /**
     * Sends a single event hit with the given category, action and label.
     */
    static void GA_TrackEvent(String category, String action, String label) {
    	s_Activity.ga_Tracker.send(new HitBuilders.EventBuilder()
		    .setCategory(category)
		    .setAction(action)
		    .setLabel(label)
		    .build());    	        
    }
	    
    /**
     * The screen name stays set on the tracker, so hits sent later by this tracker carry it as
     * well.
     */
    static void GA_TrackView(final String path) {
		s_Activity.ga_Tracker.setScreenName(path);
		s_Activity.ga_Tracker.send(new HitBuilders.AppViewBuilder().build());
    }    
	    
    
    
    
    //
    // Google Billing V3
    //
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Billing response code meaning the item is already owned; purchase and consume flows branch
     * on it.
     */
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Request codes for startIntentSenderForResult; the billing handler's onActivityResult
     * consumes the purchase only for the second one.
     */
    static final int ACTIVITY_RESULT_GOOGLE_BILLING_V3 = 1001;
    static final int ACTIVITY_RESULT_GOOGLE_BILLING_V3_CONSUME = 1002;
    
    /**
     * Decodes a Base64 X.509 RSA public key used later by VerifyKey; on failure the key stays null
     * and every purchase then fails verification.
     */
    public final static void googlebillingv3_Init(String publickey) {
	    try {
            byte[] decodedKey = Base64.decode(publickey, Base64.DEFAULT);            
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            s_Activity.m_googlebillingv3Pub = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	/**
	 * str is a "|"-separated list of SKUs; the query runs on the UI thread.
	 */
	public final static void googlebillingv3_GetPurchasableItems(final String str) {
		s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
                s_Activity._googlebillingv3_getPurchasableItems(str);             		    			
    		}
    	});
	}

    /**
     * Starts a purchase; the outcome arrives through onActivityResult with
     * ACTIVITY_RESULT_GOOGLE_BILLING_V3.
     */
    public final static void googlebillingv3_Buy(final String sku, final String developerPayload) {
        
		s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			s_Activity._googlebillingv3_purchaseItem(sku, developerPayload);
    		}
    	});
	}

    /**
     * Like googlebillingv3_Buy, but the purchase is consumed as soon as it returns, so the same
     * SKU can be bought again.
     */
    public final static void googlebillingv3_BuyConsume(final String sku, final String developerPayload) {
        
		s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			s_Activity._googlebillingv3_consumePurchaseItem(sku, developerPayload);
    		}
    	});
	}

    /**
     * Lists owned SKUs on the UI thread and reports them as a JSON array.
     */
    public final static void googlebillingv3_GetPurchasedItems() {
        
		s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			s_Activity._googlebillingv3_getPurchasedItems();
    		}
    	});
	}

    
    /**
     * Checks a SHA1withRSA signature over the purchase data; returns true only when it verifies
     * and false on a mismatch or any exception, including a null key.
     */
    public boolean VerifyKey(String signedData, String signature)
    {
    	try {
	    	Signature sig = Signature.getInstance("SHA1withRSA");
	    	sig.initVerify(m_googlebillingv3Pub);
	    	// The data is hashed in the platform default charset, so it must be the purchase JSON
	    	// exactly as the store returned it.
	    	sig.update(signedData.getBytes());
	    	if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
	    		return true;
    	} catch (Exception e) 
		{
    		e.printStackTrace();
	    }
	    return false;
    	
    }
    
    /**
     * Queries the billing service for details of the listed SKUs and sends the DETAILS_LIST JSON
     * strings to Lua; a non-OK response sends nothing, an exception sends "[]".
     */
    public void _googlebillingv3_getPurchasableItems(String items)
    {
    	ArrayList<String> skuList = new ArrayList<String> ();
    	
    	// The -1 limit keeps trailing empty entries: "a|b|" gives "a", "b" and "".
    	String[] array = items.split("\\|", -1);
    	for (int i=0; i < array.length; ++i)
    	{
    		skuList.add(array[i]);
    	}
    	
    	Bundle querySkus = new Bundle();
    	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			// mService is null until the service connects; calling earlier throws
			// NullPointerException, which the catch turns into an empty list.
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				
				JSONArray ja = new JSONArray(responseList);
				DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
						"action","getPurchasableItems",
						"data", ja.toString()
						});
			}
		}
		catch (Exception E)
		{
			E.printStackTrace();
			DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
					"action","getPurchasableItems",
					"data", "[]"
					});
		}
    		
    }
    
    /**
     * Starts the store's purchase flow; an owned item sends purchaseOwned, an exception sends
     * purchaseFail, and any other non-OK response sends no event.
     */
    public void _googlebillingv3_purchaseItem(String sku, String developerPayload)
    {

		try {
	    	// The developer payload travels with the purchase and comes back inside the purchase
	    	// data.
	    	Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, "inapp", developerPayload);
	    	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");	    	
			// The store UI's result is delivered to onActivityResult under
			// ACTIVITY_RESULT_GOOGLE_BILLING_V3.
			if (buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
				startIntentSenderForResult(pendingIntent.getIntentSender(), ACTIVITY_RESULT_GOOGLE_BILLING_V3, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	    	}			
			else if (buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				
				DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
						 "action","purchaseOwned",
						 "data", sku
						});
			  } 
		} catch (Exception e) {
			e.printStackTrace();
			DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
					"action","purchaseFail",
					"message", e.toString()
					});
	    }
    }
    
    /**
     * Buys a consumable; when the store says it is already owned, it finds and consumes that
     * purchase, then still sends purchaseFail so Lua can start the purchase again.
     */
    public void _googlebillingv3_consumePurchaseItem(String sku, String developerPayload)
    {
		try {
	    	Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, "inapp", developerPayload);
	    	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			if (buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
				// The distinct request code tells onActivityResult to consume after the purchase.
				startIntentSenderForResult(pendingIntent.getIntentSender(), ACTIVITY_RESULT_GOOGLE_BILLING_V3_CONSUME, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	    	} 
			else if (buyIntentBundle.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				// Find the already owned consumable in the purchase list and consume it
			    Bundle purchasesBundle = null;
			    // Pages through owned purchases until the SKU is found or there are no more pages.
			    int response = BILLING_RESPONSE_RESULT_OK;
			    boolean finished = false;	    
			    String continuationToken = null;
				while (!finished)
				{
					// A null token asks for the first page; later passes send the token returned
					// by the previous page.
					purchasesBundle = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
					
					response = purchasesBundle.getInt("RESPONSE_CODE");
					if (response == BILLING_RESPONSE_RESULT_OK) {

						ArrayList<String> ownedSkus = purchasesBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					    ArrayList<String> purchaseDataList = purchasesBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");			    
					    continuationToken = purchasesBundle.getString("INAPP_CONTINUATION_TOKEN");

					    // A missing continuation token marks the last page; finding the SKU below
					    // also ends the loop.
					    finished =  (continuationToken == null);
					    
					    for (int i = 0; i < purchaseDataList.size(); ++i) {
					    	// The SKU list and purchase-data list are parallel, so index i names
					    	// the same purchase in both.
					    	if (ownedSkus.get(i).compareTo(sku) == 0) {
					    		finished = true;
					    		
					    		JSONObject jo = new JSONObject(purchaseDataList.get(i));
					    		
								// The purchase token inside the matching purchase JSON identifies
								// what gets consumed; only the first match is consumed.
								mService.consumePurchase(3, getPackageName(), jo.getString("purchaseToken"));
								break;
					    	}
					    }					    
						 	
					} else
						finished = true;
			  
				}
				
				// Sent whether or not a match was consumed, so this event does not mean the item
				// is still owned.
				DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
					"action","purchaseFail",
					"message", "Already owned consumable item ?!?"
					});
		    }
			
		} catch (Exception e) {
			e.printStackTrace();
			DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
					"action","purchaseFail",
					"message", e.toString()
					});
	    }
    }
    
    /**
     * Collects every owned in-app SKU across all pages and sends them as one JSON array; a failure
     * sends "[]".
     */
    public void _googlebillingv3_getPurchasedItems()
    {
	    Bundle purchasesBundle = null;
	    int response = BILLING_RESPONSE_RESULT_OK;
	    boolean finished = false;	    
	    String continuationToken = null;
	    
	    try {
	    	ArrayList<String> skus = new ArrayList <String> ();
	    	
			// A non-OK page stops the loop, and the SKUs gathered so far are still sent.
			while (!finished)
			{
				purchasesBundle = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
				
				response = purchasesBundle.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
	
					ArrayList<String> ownedSkus = purchasesBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");			    
					continuationToken = purchasesBundle.getString("INAPP_CONTINUATION_TOKEN");
	
				    finished =  (continuationToken == null);
				    
				    // Each page is appended, so the final array holds the SKUs of all pages in
				    // order.
				    skus.addAll(ownedSkus);				    
				} else
					finished = true;
		  
			}
									
	        // Example: owned "coins" and "noads" give ["coins","noads"].
	        JSONArray ja = new JSONArray(skus);
	        DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
					"action","getPurchasedItems",
					"data", ja.toString()
					});
	       
	    } catch (Exception e) {
			e.printStackTrace();
			DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
					"action","getPurchasedItems",
					"data", "[]"
					});
	    }
    }
    
	/**
	 * Implemented in the native libraries loaded by the static block; the key/value arrays use
	 * alternating entries.
	 */
	public static native void NativeLuaBridgeCall(String func, String params[]);
	public static native void NativeLuaBridgeCallNoParam(String func);
	public static native void NativeLuaBridgeDispatchEvent(String receiver, String func, String keys_value[]);

	/**
	 * Called once from PluginInit after the content view is set.
	 */
	public static native void NativeInit();
	
	/**
	 * Both SDK objects are assigned in RalbetecGameSDKHandler.onCreate; before that they are null.
	 */
	public RalbetecGameSDK agsdk;
	public TordeRioSDK tordeRioSDK;
	/**
	 * Kept so onDestroy can unregister the same receiver instance it registered.
	 */
	private LoginReceiver lgreceiver;
	
	/**
	 * Registers the broadcast receiver for the SDK's login, payment, switch, Facebook-fail, logout
	 * and user-info actions, and fetches both SDK singletons.
	 */
	private Gv7PluginHandler RalbetecGameSDKHandler = new Gv7PluginHandler() {
		@Override
		public void onCreate(Bundle savedInstance)
		{
			s_Activity.lgreceiver = new LoginReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ralbetec.login.success");
			filter.addAction("com.ralbetec.payment.success");
			filter.addAction("com.ralbetec.switch.success");
			filter.addAction("com.ralbetec.login.facebook.fail");
			filter.addAction("com.ralbetec.logout.success");
			filter.addAction("com.torderio.updateUserInfo");
			// Registered on this activity, so the handler's onDestroy has to unregister it.
			MyActivity.this.registerReceiver(MyActivity.this.lgreceiver, filter);

			s_Activity.agsdk = RalbetecGameSDK.getInstance();

			s_Activity.tordeRioSDK= TordeRioSDK.getInstance();
			s_Activity.tordeRioSDK.setUseFramework(TordeRioSDK.NATIVE_FRAMEWORK);

		}

		// Shutdown order: the receiver goes first, then only the SDKs whose init flags are set are
		// finished.
		@Override
		public void onDestroy() {
			MyActivity.this.unregisterReceiver(MyActivity.this.lgreceiver);
			if (s_Activity.isRalbetecGameSDKInited)
				s_Activity.agsdk.finish();
			if (s_Activity.isTordeRioInited)
				s_Activity.tordeRioSDK.destroy();
		}
	};

	/**
	 * True only between facebookHandler's onResume and onPause; the status callback acts only
	 * while it is true.
	 */
	public boolean isResumedFb = false;
	private Gv7PluginHandler facebookHandler = new Gv7PluginHandler() {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			// The callback keeps the cached user in line with the session: an open session without
			// a user fetches /me, and a closed session with a user logs out.
			s_Activity.fbUiLifecycleHelper = new UiLifecycleHelper(s_Activity, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (s_Activity.isResumedFb) {
						if (session.isOpened() && !s_Activity.isLoggedInFb()) {
							s_Activity._fbFetchUserInformationAndLogin(false);
						} else if (session.isClosed() && s_Activity.isLoggedInFb()) {			            
							// Runs only while a user is cached; facebookLogout clears the user
							// first, so this does not loop back into itself.
							s_Activity.facebookLogout();
						}
					}
				}
			});
			// UiLifecycleHelper needs every lifecycle call, which the handler methods below
			// forward.
			s_Activity.fbUiLifecycleHelper.onCreate(savedInstanceState);
			
		}

		@Override
		public void onDestroy() {
			s_Activity.fbUiLifecycleHelper.onDestroy();			
		}

		@Override
		public void onPause() {
			// Cleared before the helper pauses, so no session callback acts while the activity is
			// paused.
			isResumedFb = false;
			s_Activity.fbUiLifecycleHelper.onPause();
		}

		@Override
		public void onResume() {
			s_Activity.fbUiLifecycleHelper.onResume();
			// Set after the helper resumes, so changes reported while resuming are not acted on.
			isResumedFb = true;
		}

		@Override
		public void onNewIntent(Intent intent) {}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Passes every activity result to the helper; results that belong to a share dialog
			// become "feed" events with status "fail" or "success", unlike the web dialog's
			// "error".
			s_Activity.fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
	              		"action","feed",
	              		"status","fail"
	              		});
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				DispatchLua("gGameInstance", "bridge_FacebookEvent", new String[]{ 
		              		"action","feed",
		              		"status","success"
		              		});
			}
			});
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			s_Activity.fbUiLifecycleHelper.onSaveInstanceState(outState);
		}
		
	};

	public UiLifecycleHelper fbUiLifecycleHelper;

	/**
	 * Binds the billing service when the activity is created; mService stays null until
	 * onServiceConnected, so billing calls made too early fail through their catch blocks.
	 */
	private Gv7PluginHandler googlebillingv3Handler = new Gv7PluginHandler() {
		@Override
		public void onCreate(Bundle savedInstanceState) {
	    	// Google billing v3 init
	    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    	// Naming the package makes the service intent explicit, which newer Android versions
	    	// require for bindService.
	    	serviceIntent.setPackage("com.android.vending");
	    	bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void onDestroy() {
	    	// Unbinds only once the service has connected and mService is set.
	    	if (mService != null) {        
	            unbindService(mServiceConn);
	        }
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			// Handles both billing request codes; the other results pass through untouched.
			if (requestCode == ACTIVITY_RESULT_GOOGLE_BILLING_V3 || requestCode == ACTIVITY_RESULT_GOOGLE_BILLING_V3_CONSUME)
			{
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				
				try{
					// Results other than RESULT_OK, such as a cancelled purchase, send no event.
					if (resultCode == RESULT_OK) {					
	
						// A JSONException from bad or missing purchase data is caught below and
						// reported as purchaseFail.
						JSONObject jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
	
						
						// Consumption comes before the signature check, and a consume error is
						// only printed; the event below is still sent.
						if (requestCode == ACTIVITY_RESULT_GOOGLE_BILLING_V3_CONSUME)
						{
							try {
									mService.consumePurchase(3, getPackageName(), jo.getString("purchaseToken"));
									
							} catch (Exception e) {
									e.printStackTrace();
						    }
						}
						
						// A verified signature sends purchaseSuccess with the full purchase JSON,
						// and a failed check sends purchaseFail.
						if (s_Activity.VerifyKey(purchaseData, dataSignature))
						{
							DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
									"action","purchaseSuccess",
									"data", jo.toString()
									});
						} else {
							DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
									"action","purchaseFail",
									"message", "fail to verify key"
									});
						}
						
						
					}							
				} catch(JSONException e) {
					e.printStackTrace();
					DispatchLua("gGameInstance", "bridge_GoogleBuildingv3Event", new String[]{ 
							"action","purchaseFail",
							"message", e.toString()
							});
				}							
			}
			
		}
	};


    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
       @Override
       public void onServiceDisconnected(ComponentName name) {
           mService = null;
       }

       @Override
       public void onServiceConnected(ComponentName name, 
          IBinder service) {
           // Wraps the binder in the billing interface; every billing call in this class goes
           // through this field.
           mService = IInAppBillingService.Stub.asInterface(service);
       }
    };
	
    /**
     * Together these keep the GL view and engine from being resumed twice: they resume only when
     * the window has focus and are not already playing, which can first be true in onResume or in
     * onWindowFocusChanged.
     */
    private boolean mHasFocus = false;
    public boolean mPlaying = false;
    /**
     * Reused for every touch event; up to 256 pointers fit.
     */
    int[] id = new int[256];
    int[] x = new int[256];
    int[] y = new int[256];
	  	  
	/**
	 * The order matters: the GL view must exist before PluginInit adds it, the engine is created
	 * before PluginInit calls NativeInit, and the plugin manager's OnCreate runs after PluginInit
	 * has registered the handlers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		
    	// The activity itself receives the view's touch events in onTouch.
    	mGLView = new GiderosGLSurfaceView(this);
    	mGLView.setOnTouchListener(this);
    	
    	
    	// Make sure we're initialized
		WeakActivityHolder.set(this);
		// Receives the empty external class list from the static block.
		GiderosApplication.onCreate(externalClasses);

		PluginInit();

		
		  // Keep the screen on
		  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		  
		  // Runs each registered handler's onCreate: the receiver, the Facebook helper and the
		  // billing bind.
		  Gv7PluginManager.shared().OnCreate(savedInstanceState);

		
		  // Makes the app's data folder under external storage; the video cache and mail capture
		  // paths sit below it.
		  String path =  Environment.getExternalStorageDirectory().toString()
		       + "//Android//data//com.apt.publish.sweetmadness";
		  File directory = new File(path);
		  if (!directory.exists())
		 	{
		 		// A failed mkdirs is ignored here; later writers create or check their own
		 		// folders.
		 		if (!directory.mkdirs())
		 		{
		 		}
		 	}
	    	
		  
	}

	@Override
	public void onStart() {
		
	    super.onStart();
	    // The engine starts before the plugin handlers.
	    GiderosApplication.getInstance().onStart();
	    Gv7PluginManager.shared().OnStart();
	}

	@Override
	public void onRestart() {
	    super.onRestart();
	    
	    Gv7PluginManager.shared().OnRestart();
		GiderosApplication.getInstance().onRestart();
	}

	@Override
	public void onStop() {
		
		// Engine and plugins stop before super.onStop, the reverse of onStart.
		GiderosApplication.getInstance().onStop();
	    Gv7PluginManager.shared().OnStop();
	    super.onStop();  
	}

	@Override
	public void onDestroy() {

		// Plugins shut down first, while the engine still runs, and the engine is destroyed before
		// super.onDestroy.
		Gv7PluginManager.shared().OnDestroy();
		
		PluginDestroy();
		
		GiderosApplication.onDestroy();		
			
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		
		// Pauses the engine and GL view only if they are running, and clears mPlaying so a later
		// focus or resume can restart them.
		if (mPlaying)
		{
			GiderosApplication.getInstance().onPause();
			mGLView.onPause();
			mPlaying = false;
		}
		// Plugins are always paused, even when the engine was not playing.
		Gv7PluginManager.shared().OnPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
		
		// Without focus the restart waits for onWindowFocusChanged, which runs the same check.
		if (mHasFocus && !mPlaying)
		{
			mGLView.onResume();
			
		    
			GiderosApplication.getInstance().onResume();
			mPlaying = true;
		}
		  
		  Gv7PluginManager.shared().OnResume();
	}
 	
	/**
	 * The engine may not exist yet, hence the null check before passing on the warning.
	 */
	public void onLowMemory() {
	    super.onLowMemory();
	    GiderosApplication app = GiderosApplication.getInstance();
	    
	    if (app != null)
	        app.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		  
		Gv7PluginManager.shared().OnNewIntent(intent);
		  
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The engine sees every result first, then the game-SDK broadcast, then the plugin
		// handlers.
		GiderosApplication.getInstance().onActivityResult(requestCode, resultCode, data);
		// the game SDK's Google Play dialog waits for its purchase (same request code) as this broadcast
		if (requestCode == ACTIVITY_RESULT_GOOGLE_BILLING_V3 && data != null)
			sendBroadcast(new Intent("com.ralbetec.gamesdk.gp").putExtras(data).putExtra("REQ_CODE", requestCode).setPackage(getPackageName()));
		
		// Forwards to every handler, so both the Facebook helper and the billing handler see each
		// result and each filters by request code.
		Gv7PluginManager.shared().OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Stored first, so onResume can also use it later.
		mHasFocus = hasFocus;
		
		// Same condition as onResume, so whichever of the two comes last starts the engine, once.
		if (mHasFocus && !mPlaying)
		{
			mGLView.onResume();
			GiderosApplication.getInstance().onResume();			
			mPlaying = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Gv7PluginManager.shared().OnSaveInstanceState(outState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{			
		GiderosApplication app = GiderosApplication.getInstance();
		if (app == null) return false;
		
		// All current pointers are copied each time, so the engine always gets the full touch set,
		// not just the one that changed.
		int size = event.getPointerCount();
		for (int i = 0; i < size; i++)
		{
			id[i] = event.getPointerId(i);
			x[i] = (int)event.getX(i);
			y[i] = (int)event.getY(i);
		}
		
		// The masked action drops the pointer index bits, so secondary pointers match POINTER_DOWN
		// and POINTER_UP.
		int action = event.getActionMasked();
		boolean isPointer = false;
		int pointerIndex = 0;
		// Only secondary pointer events carry an index; a first finger down or last finger up
		// keeps index 0. Example: a second finger landing gives size 2 and pointerIndex 1.
		if ((action == MotionEvent.ACTION_POINTER_DOWN) || (action == MotionEvent.ACTION_POINTER_UP))
		{
			isPointer = true;
			pointerIndex = event.getActionIndex();
		}

		if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN))
		{
			app.onTouchesBegin(size, id, x, y, pointerIndex);
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			app.onTouchesMove(size, id, x, y);
		}
		else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP))
		{
			app.onTouchesEnd(size, id, x, y, pointerIndex);
		}
		else if (action == MotionEvent.ACTION_CANCEL)
		{
			app.onTouchesCancel(size, id, x, y);			
		}
		
		// The event is always consumed once the engine exists, including actions not handled
		// above.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		
			// The back key goes to the plugins first; if one takes it, the engine never sees it.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{  			
		  		if (Gv7PluginManager.shared().onKeyDown())
		  		{				
					
		  			return true;					
		  		}		
		  		
		  	}
			
			
		    {
				// Keys the engine does not handle fall through to the default activity behaviour.
				GiderosApplication app = GiderosApplication.getInstance();
				if (app == null) 		
					return super.onKeyDown(keyCode, keyEvent);
							
				if(app.onKeyDown(keyCode, keyEvent))
					return true;
				return super.onKeyDown(keyCode, keyEvent);
			}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
	{
		GiderosApplication app = GiderosApplication.getInstance();
		if (app == null)
			return super.onKeyUp(keyCode, keyEvent);

		if(app.onKeyUp(keyCode, keyEvent))
			return true;
		return super.onKeyUp(keyCode, keyEvent);
	}
	
	@Override  
	public void onBackPressed() {  
				
		// Only when no plugin handles back does the default behaviour run, which finishes the
		// activity.
		if (Gv7PluginManager.shared().OnBackPressed() == false)
		{		
			super.onBackPressed();
		}	
		
	}

	//Nativeinputview

	static EditText nativeInputTextView;
	/**
	 * Creates a hidden, single-line EditText used only to collect keyboard text for the engine; it
	 * must run before ShowNativeInput or HideNativeInput, which use the static field.
	 */
	static void InitNativeInput()
	{
		s_Activity.runOnUiThread(new Runnable() {
			@Override
    		public void run() {
				
				// Held in a static field, so calling this again replaces the reference and adds
				// another hidden holder to the layout.
				nativeInputTextView = new EditText(s_Activity);
				LinearLayout layout = new LinearLayout(s_Activity);
				// A 0 by 0 holder keeps the field off screen while it can still take focus and
				// receive typing.
				LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(0,0);
				nativeInputTextView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
				layout.addView(nativeInputTextView);
				s_Activity.m_MyLayout.addView(layout, layoutparam);
				nativeInputTextView.setText("");
				nativeInputTextView.setSingleLine(true);
				nativeInputTextView.setMaxLines(1);
				nativeInputTextView.setLines(1);				
									
				nativeInputTextView.addTextChangedListener(new TextWatcher() {					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}					
					@Override
					public void afterTextChanged(Editable s) {
						// Every change sends the whole current text, not the edit, so Lua just
						// replaces its value.
						DispatchLua("gGameInstance", "bridge_OnNativeInputValueChange", new String[]{ "value", nativeInputTextView.getText().toString() });
					}
				});
				
				nativeInputTextView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					
				    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				      if((event!=null)&&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {				          
				      }
				      // Returning false lets the editor action, Enter included, keep its default
				      // handling.
				      return false;
				    }
				});
				
				InputMethodManager imm =  (InputMethodManager)s_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard starts hidden until ShowNativeInput asks for it.
				imm.hideSoftInputFromWindow(nativeInputTextView.getWindowToken(), 0);				
    		
			}
		});
		
	}

	/**
	 * The character limit is parsed on the calling thread, so non-numeric text throws before any
	 * UI work.
	 */
	static void ShowNativeInput(final String defaultText, final String nchars) {
		int n = Integer.parseInt(nchars);
		// Zero or a negative value means the default of 128; for example "0" gives 128 and "20"
		// gives 20.
		n = n > 0? n : 128;
		
		final int textlength = n;		
		s_Activity.runOnUiThread(new Runnable() {
			@Override
    		public void run() {
				
				// The filter is set before the text, so a default text longer than the limit is
				// cut to it as well.
				nativeInputTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(textlength)});
				// Setting the text fires afterTextChanged, so Lua also gets a change event with
				// the default text.
				nativeInputTextView.setText(defaultText);
				nativeInputTextView.setSelected(true);
				nativeInputTextView.requestFocus();
				
				// The keyboard is requested 200 ms after focus is requested rather than in the
				// same UI-thread pass.
				nativeInputTextView.postDelayed(new Runnable() {
				   @Override
				   public void run() {
				      InputMethodManager imm = (InputMethodManager) s_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				      imm.showSoftInput(nativeInputTextView, 0);
				   }
				}, 200);
				
    		
			}
		});
		
	}

	/**
	 * Only hides the keyboard; the field keeps its text and focus.
	 */
	static void HideNativeInput() {
		
		s_Activity.runOnUiThread(new Runnable() {
			@Override
    		public void run() {
				InputMethodManager imm =  (InputMethodManager)s_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);				
				imm.hideSoftInputFromWindow(nativeInputTextView.getWindowToken(), 0);				
    		
			}
		});
		
	}
	
	//twitter
	
	static void Twitter_Status(final String message) {

    	// Targets the first handler whose activity class name contains "twitter", case-sensitive;
    	// with no match nothing is sent.
    	s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			try {    				
    				Intent shareIntent = new Intent(Intent.ACTION_SEND);
    				shareIntent.setType("text/plain");
    				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    				PackageManager pm = s_Activity.getPackageManager();
    				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
    				for (ResolveInfo app : activityList) {
    					if (app.activityInfo.name.contains("twitter")){
    						ActivityInfo activity = app.activityInfo;
    						ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
							shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							// These flags replace the intent's flags, and FLAG_ACTIVITY_NEW_TASK
							// is not among them.
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    						shareIntent.setComponent(name);
    						s_Activity.startActivity(shareIntent);
    						break;
    					}
    				}
    			}
    			catch (Exception E) {
    				E.printStackTrace();
    			}
    		}
    	});

    }
    

	/**
	 * Same image preparation as the Facebook image share, saved under the "tw_" prefix and sent to
	 * the first "twitter" activity.
	 */
	static void Twitter_Image(final String message, final String image) {
		s_Activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			try 
    			{ 
    				Intent shareIntent = new Intent(Intent.ACTION_SEND);
    				shareIntent.setType("image/png");
    				Bitmap b;    				
    				File file = new File(image);							
    				if (file.exists())
    				{
    					b = BitmapFactory.decodeFile(image);
    				}
    				else
    				{
    					b = GetBitmapFromAsset("assets/" + image);
    				}
    				                    									
					// One file per source image, overwritten on each share of that image.
					String filename = SaveBitmap(b, "shared", "tw_" + md5(image), false);
	    			file = new File(filename);
	    			Uri U =  Uri.fromFile(file);
	
	    			PackageManager pm = s_Activity.getPackageManager();
    				List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
    				for (ResolveInfo app : activityList) {
    					if (app.activityInfo.name.contains("twitter")){
    						ActivityInfo activity = app.activityInfo;
    						ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
    						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    						shareIntent.putExtra(Intent.EXTRA_STREAM, U);
    						shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    						shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    						shareIntent.setComponent(name);
    						s_Activity.startActivity(shareIntent);
    						break;
    					}
    				}
					    	        	    
    			} 
    			catch (Exception E) 
    			{
    				E.printStackTrace();
    			}
    		}
    	});
	}	

	//WebView
	static void WebView_ShowAsActivity(final String url) {
		
		// From API 11 the page opens in the in-app CWebViewPage, which gets the address as the
		// "url" extra; older versions hand it to the browser.
		if (Build.VERSION.SDK_INT >= 11)
		{
			s_Activity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			
	    	    	Intent i = new Intent(s_Activity, CWebViewPage.class);
	    	    	i.putExtra("url", url);
	    			s_Activity.startActivity(i);
	    			
	    		}
	    	});
		}
		else
		{
			// Any app that handles ACTION_VIEW for the URI may open it.
			s_Activity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			s_Activity.startActivity(browserIntent);	    			
	    		}
	    	});

		}
		
	}
	    
    /**
     * Returns 1 only when an active network exists and is both connected and available; this
     * reports the network state, not whether a server can be reached.
     */
    static int IsConnectingToInternet(){
    	int re = 0;
        ConnectivityManager cm = (ConnectivityManager)s_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
        	  // A null active network, for example in airplane mode, leaves the result at 0.
        	  NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        	  if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable())
        	  {
            	re = 1;
            }
        }
        return re;
    }  
  
}
