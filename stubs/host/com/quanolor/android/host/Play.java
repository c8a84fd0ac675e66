package com.quanolor.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.android.GiderosGLSurfaceView;
import com.quanolor.android.GiderosRenderer;
import com.quanolor.android.MyActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.security.Permission;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device that plays a script on the app, one line at a time:
 * <pre>
 * RalbetecGameSDK_Init("https://api.example/config.json","k","sk")   a Lua bridge call of MyActivity
 * tap &lt;view text or id name&gt;                                       a tap on the screen
 * tap X Y                                                            a tap at a point of NN.png
 * hold X Y MS                                                        a finger held there for MS ms
 * drag X1 Y1 X2 Y2                                                   a finger moved from one point to the other
 * type &lt;id name&gt; &lt;text&gt;                                            text typed into a field
 * type X Y &lt;text&gt;                                                   a tap there, then text typed into the field with the focus
 * wait MS                                                            MS ms of device time pass (timed work, alarms, a video)
 * back                                                               the back key
 * call RalbetecGameSDK.getInstance().makePayment()                   a public SDK call of a caller
 * intent &lt;action or activity class&gt; [data uri] [key=value ...]     an intent from another app
 * </pre>
 * In a call, arguments are "strings", numbers, true, false, null or activity (the top activity);
 * a class without package is looked up in the host, game SDK and social SDK packages. X and Y are
 * pixels of the saved NN.png; a touch goes through the window there, in its coordinates. After each
 * line the main looper runs until the app is quiet (moving the clock on by up to 3 s for tasks due
 * within a second), every activity and service the app started is launched, each Lua event is
 * printed (by {@link Engine}), the GL views draw a frame, a new surface view gets its surface, the
 * views that left with a finished animation (a replaced fragment's) go and the screen is saved as
 * NN.png. Printed meanwhile: each toast ("toast:"), each intent for another app, whole ("intent:"),
 * what the engine receives ("engine:"), each request to a stand-in server with its parameters
 * ("net:") and each MQTT chat message ("mqtt:"). Intents for other apps are kept in
 * {@link #toOtherApps}; a Play Store purchase the app starts is answered by {@link Billing}, a
 * request to the TordeRio app by {@link TordeRioApp} (the result goes to the activity that asked),
 * an SMS composed with a SIM ready is sent by the device ("sms:"); when a
 * bridge call ends the app's process (System.exit), its activities end and its alarms due within a
 * second go off.
 */
public class Play {

	private static final String[] PACKAGES = { "com.quanolor.android.", "com.ralbetec.gamesdk.core.", "com.torderio.android.core.", "" };

	/** An activity on the device's stack, with who started it and how. */
	private static class Task {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		int requestCode;
		boolean stopped;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final File out;
	private final List<Task> stack = new ArrayList<Task>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final Set<View> surfaces = new HashSet<View>();
	private int shots = 0, toasts = 0;
	/** The intents the app started that went to other apps (their activities are not played here). */
	public final List<Intent> toOtherApps = new ArrayList<Intent>();

	public Play(File out) {
		this.out = out;
		out.mkdirs();
	}

	/**
	 * Brings the network and the Play Store's billing up and starts the app from its launcher entry,
	 * like a tap on its icon.
	 */
	public void start() throws Exception {
		// what the engine stand-in logs is what the engine receives; the other logs stay unprinted
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				if (line.startsWith("I/GiderosApplication: "))
					System.out.println("engine: " + line.substring(22));
			}
		};
		Network.start();
		Billing.install(app);
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
		settle();
		shot();
	}

	public void play(List<String> script) throws Exception {
		for (String line : script)
			if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
				line(line.trim());
	}

	/** Plays one script line, then lets the app settle and saves the screen. */
	public void line(String line) throws Exception {
		System.out.println("> " + line);
		String[] w = line.split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		String[] a = rest.split("\\s+");
		int[] n = new int[4];
		for (int i = 0; i < Math.min(4, a.length) && a[i].matches("\\d{1,9}"); i++)
			n[i] = Integer.parseInt(a[i]);
		if (w[0].equals("tap") && rest.matches("\\d+\\s+\\d+"))
			touch(n[0], n[1], n[0], n[1], 0);
		else if (w[0].equals("tap"))
			tap(rest);
		else if (w[0].equals("hold"))
			touch(n[0], n[1], n[0], n[1], n[2]);
		else if (w[0].equals("drag"))
			touch(n[0], n[1], n[2], n[3], 0);
		else if (w[0].equals("wait"))
			waitFor(n[0]);
		else if (w[0].equals("type") && rest.matches("\\d+\\s+\\d+\\s+.*"))
			type(n[0], n[1], rest.split("\\s+", 3)[2]);
		else if (w[0].equals("type"))
			type(rest.split("\\s+", 2)[0], rest.indexOf(' ') < 0 ? "" : rest.substring(rest.indexOf(' ') + 1));
		else if (w[0].equals("back"))
			back();
		else if (w[0].equals("call"))
			call(rest);
		else if (w[0].equals("intent"))
			intent(rest);
		else
			bridge(line);
		settle();
		for (View root : screen())
			frame(root);
		shot();
	}

	/** Ends every activity and service, as when the app's process goes away. */
	public void stop() throws Exception {
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).controller.pause();
		for (int i = stack.size() - 1; i >= 0; i--) {
			Task t = stack.remove(i);
			if (!t.stopped)
				t.controller.stop();
			t.controller.destroy();
		}
		for (ServiceController<? extends Service> s : services.values())
			s.destroy();
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	// --- the script's actions

	private void bridge(String line) throws Exception {
		Matcher m = Pattern.compile("(\\w+)\\((.*)\\)").matcher(line);
		if (!m.matches())
			throw new IllegalArgumentException("not a script line: " + line);
		Object result;
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new ExitTrap());
		try {
			result = invoke(MyActivity.class, null, m.group(1), arguments(m.group(2)));
		} catch (InvocationTargetException e) {
			if (!(e.getCause() instanceof ExitTrap.Exit))
				throw e;
			exited();
			return;
		} finally {
			System.setSecurityManager(before);
		}
		if (result != null)
			System.out.println("return: " + result);
	}

	/**
	 * Turns the app's System.exit during a bridge call into an exception, so the device goes on. Not
	 * instrumented: a permission check must not enter Robolectric, which checks permissions itself.
	 */
	@DoNotInstrument
	private static class ExitTrap extends SecurityManager {
		static class Exit extends SecurityException {
		}

		@Override
		public void checkExit(int status) {
			throw new Exit();
		}

		@Override
		public void checkPermission(Permission perm) {
		}
	}

	/** The app's process ended: its activities and services go, then its alarms due within a second go off. */
	private void exited() throws Exception {
		System.out.println("device: the app's process ended");
		stop();
		ScheduledAlarm alarm;
		while ((alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm()) != null)
			if (alarm.triggerAtTime <= System.currentTimeMillis() + 1000)
				alarm.operation.send();
	}

	private void call(String expression) throws Exception {
		// a payment is marked paid only by a test's own call (DESIGN.md 5), never by a script
		if (expression.contains("markPaid"))
			throw new IllegalArgumentException("a script marks no payment paid");
		List<String> parts = split(expression, '.');
		int i = 0;
		StringBuilder name = new StringBuilder();
		while (i < parts.size() && parts.get(i).indexOf('(') < 0)
			name.append(name.length() == 0 ? "" : ".").append(parts.get(i++));
		Class<?> type = null;
		for (String p : PACKAGES) {
			try {
				type = Class.forName(p + name);
				break;
			} catch (ClassNotFoundException e) {
				// next package
			}
		}
		if (type == null)
			throw new IllegalArgumentException("no class " + name);
		Object target = null;
		for (; i < parts.size(); i++) {
			String part = parts.get(i);
			int open = part.indexOf('(');
			target = invoke(type, target, part.substring(0, open), arguments(part.substring(open + 1, part.lastIndexOf(')'))));
			if (target == null)
				break;
			type = target.getClass();
		}
		if (target != null)
			System.out.println("return: " + target);
	}

	private void intent(String words) throws Exception {
		Intent intent = new Intent();
		String[] w = words.split("\\s+");
		try {
			intent.setClassName(app, Class.forName(w[0]).asSubclass(Activity.class).getName());
		} catch (ClassNotFoundException e) {
			intent.setAction(w[0]);
		}
		for (int i = 1; i < w.length; i++) {
			if (w[i].indexOf('=') > 0 && w[i].indexOf(':') < 0)
				intent.putExtra(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
			else
				intent.setData(Uri.parse(w[i]));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch(intent, null, -1);
	}

	private void tap(String target) {
		View v = find(target, true);
		for (View c = v; c != null; ) {
			ViewParent p = c.getParent();
			if (c.isClickable()) {
				c.performClick();
				return;
			}
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(c);
				list.performItemClick(c, position, list.getItemIdAtPosition(position));
				return;
			}
			c = p instanceof View ? (View) p : null;
		}
		v.performClick();
	}

	private void type(String id, String text) {
		View v = find(id, false);
		if (!(v instanceof TextView))
			throw new IllegalArgumentException(id + " is no text field");
		v.requestFocus();
		((TextView) v).setText(text);
	}

	/** A finger at points of the screen (NN.png's pixels): down at x1,y1, moved to x2,y2, up after ms of device time. */
	private void touch(int x1, int y1, int x2, int y2, long ms) throws Exception {
		View window = window(x1, y1);
		long down = SystemClock.uptimeMillis();
		touch(window, down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10 && (x1 != x2 || y1 != y2); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			touch(window, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		waitFor(ms);
		// the app's code outside com.quanolor reads the real clock (the chat's voice press): it passes too
		Thread.sleep(ms);
		touch(window, down, MotionEvent.ACTION_UP, x2, y2);
	}

	/** One touch event, dispatched through the window in its own coordinates (the raw ones stay the screen's). */
	private void touch(View window, long down, int action, int x, int y) {
		Rect at = place(window);
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		e.offsetLocation(-at.left, -at.top);
		window.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The window that gets a touch at a point: the topmost one there, or a touch-modal one (a dialog) over it. */
	private View window(int x, int y) {
		List<View> roots = screen();
		for (int i = roots.size() - 1; i >= 0; i--) {
			int flags = ((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags;
			if (place(roots.get(i)).contains(x, y) || (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0)
				return roots.get(i);
		}
		throw new IllegalArgumentException("no window at " + x + " " + y);
	}

	/** A tap at a point, then the text typed (as by the keyboard) into the field of that window that has the focus. */
	private void type(int x, int y, String text) throws Exception {
		View window = window(x, y);
		touch(x, y, x, y, 0);
		settle();
		View field = window.findFocus();
		if (!(field instanceof TextView))
			throw new IllegalArgumentException("no text field has the focus after a tap at " + x + " " + y);
		((TextView) field).setText(text);
	}

	/** Lets ms of device time pass: the main looper's clock runs on, and the app's timed work and alarms run as they come due. */
	private void waitFor(long ms) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (long end = SystemClock.uptimeMillis() + ms, now; (now = SystemClock.uptimeMillis()) < end; ) {
			// to the next task or alarm, but in steps of 100 ms at least (frames come every few ms)
			long next = main.getNextScheduledTaskTime().toMillis() > 0 ? main.getNextScheduledTaskTime().toMillis() : end;
			ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			if (alarm != null)
				next = Math.min(next, now + alarm.triggerAtTime - clock(alarm));
			main.idleFor(Duration.ofMillis(Math.min(Math.max(next, now + 100), end) - now));
			while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.triggerAtTime <= clock(alarm))
				alarms.fireAlarm(alarm);
			// the network answers meanwhile
			settle(0, 3);
		}
	}

	/** The clock an alarm is set on: wall time (RTC) or time since boot. */
	private static long clock(ScheduledAlarm alarm) {
		return alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
	}

	private void back() {
		List<View> roots = screen();
		if (roots.isEmpty())
			return;
		View top = roots.get(roots.size() - 1);
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	// --- arguments and reflection

	private static List<String> split(String s, char separator) {
		List<String> parts = new ArrayList<String>();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && quoted)
				i++;
			else if (c == '"')
				quoted = !quoted;
			else if (!quoted && c == '(')
				depth++;
			else if (!quoted && c == ')')
				depth--;
			else if (!quoted && depth == 0 && c == separator) {
				parts.add(s.substring(start, i).trim());
				start = i + 1;
			}
		}
		if (!s.substring(start).trim().isEmpty() || !parts.isEmpty())
			parts.add(s.substring(start).trim());
		return parts;
	}

	private static List<String> arguments(String list) {
		return split(list, ',');
	}

	private static final Object NO = new Object();

	private Object convert(String token, Class<?> type) {
		if (token.equals("null"))
			return type.isPrimitive() ? NO : null;
		if (token.startsWith("\"") && token.endsWith("\"") && token.length() > 1) {
			String s = token.substring(1, token.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
			return type == String.class || type == CharSequence.class || type == Object.class ? s : NO;
		}
		if (token.equals("activity"))
			return type.isInstance(top()) ? top() : NO;
		try {
			if (type == int.class || type == Integer.class)
				return Integer.valueOf(token);
			if (type == long.class || type == Long.class)
				return Long.valueOf(token);
			if (type == float.class || type == Float.class)
				return Float.valueOf(token);
			if (type == double.class || type == Double.class)
				return Double.valueOf(token);
		} catch (NumberFormatException e) {
			return NO;
		}
		if ((type == boolean.class || type == Boolean.class) && (token.equals("true") || token.equals("false")))
			return Boolean.valueOf(token);
		if (type == String.class && token.matches("-?[0-9.]+"))
			return token;
		return NO;
	}

	private Object invoke(Class<?> type, Object target, String name, List<String> args) throws Exception {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name) || m.getParameterCount() != args.size() || (target == null) != Modifier.isStatic(m.getModifiers()))
					continue;
				Object[] values = new Object[args.size()];
				boolean fits = true;
				for (int i = 0; i < values.length && fits; i++) {
					values[i] = convert(args.get(i), m.getParameterTypes()[i]);
					fits = values[i] != NO;
				}
				if (!fits)
					continue;
				m.setAccessible(true);
				return m.invoke(target, values);
			}
		}
		throw new IllegalArgumentException("no method " + type.getSimpleName() + "." + name + " for " + args);
	}

	// --- the screen

	/** The windows on screen, bottom to top: from the topmost full-screen activity up. */
	private List<View> screen() {
		List<View> roots = new ArrayList<View>();
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow())
				roots.add(v);
		// as the window manager stacks them: by activity, each one's own window under its dialogs
		roots.sort(java.util.Comparator.comparingInt(this::layer));
		for (int i = roots.size() - 1; i >= 0; i--) {
			for (Task t : stack) {
				Activity a = t.controller.get();
				if (a.getWindow().peekDecorView() == roots.get(i) && !a.getWindow().isFloating())
					return roots.subList(i, roots.size());
			}
		}
		return roots;
	}

	/** A window's place: twice its activity's on the stack, one more for the activity's other windows. */
	private int layer(View root) {
		Object token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
		for (int i = 0; i < stack.size(); i++) {
			Activity a = stack.get(i).controller.get();
			if (a.getWindow().peekDecorView() == root)
				return 2 * i;
			if (token != null && token == a.getWindow().getAttributes().token)
				return 2 * i + 1;
		}
		return 2 * stack.size();
	}

	private View find(String target, boolean byText) {
		List<View> roots = screen();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = search(roots.get(i), target, byText);
			if (v != null)
				return v;
		}
		throw new IllegalArgumentException("nothing on screen is " + target);
	}

	private View search(View v, String target, boolean byText) {
		if (!v.isShown())
			return null;
		if (target.equals(idName(v)) || byText && v instanceof TextView && target.equalsIgnoreCase(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = ((ViewGroup) v).getChildAt(i);
				// a child scrolled out of its parent sideways (a pager's other pages) is not on screen
				if (c.getWidth() > 0 && (c.getRight() <= v.getScrollX() || c.getLeft() >= v.getScrollX() + v.getWidth()))
					continue;
				View found = search(c, target, byText);
				if (found != null)
					return found;
			}
		return null;
	}

	private String idName(View v) {
		if (v.getId() == View.NO_ID)
			return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return String.valueOf(v.getId());
		}
	}

	/** The display's next frame: each GL view's renderer draws it, as its GL thread would; a new surface view gets its surface. */
	private void frame(View v) {
		if (v instanceof GiderosGLSurfaceView) {
			GiderosRenderer renderer = ((GiderosGLSurfaceView) v).mRenderer;
			if (surfaces.add(v)) {
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, v.getWidth(), v.getHeight());
			}
			renderer.onDrawFrame(null);
		} else if (v instanceof SurfaceView && v.isShown() && surfaces.add(v)) {
			// another surface view gets its surface once shown (a camera's preview starts then)
			FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				frame(((ViewGroup) v).getChildAt(i));
		}
	}

	/** Saves what is on screen (the top activity and the windows over it) as the next NN.png. */
	public File shot() throws Exception {
		DisplayMetrics d = app.getResources().getDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(d.widthPixels, d.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		for (View root : screen()) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
				canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			Rect at = place(root);
			leave(root);
			canvas.save();
			canvas.translate(at.left, at.top);
			root.draw(canvas);
			canvas.restore();
		}
		File file = new File(out, String.format("%02d.png", shots++));
		FileOutputStream stream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		return file;
	}

	/** Where a window is on the display: placed by its gravity and offsets. */
	private Rect place(View root) {
		DisplayMetrics d = app.getResources().getDisplayMetrics();
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
		Rect at = new Rect();
		Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, d.widthPixels, d.heightPixels), lp.x, lp.y, at);
		return at;
	}

	/**
	 * The views that left their parent with an animation (a replaced fragment's) go once it has ended,
	 * as the frame drawn then would have it (the animations run on the main looper here, not in frames).
	 */
	private static void leave(View v) {
		if (!(v instanceof ViewGroup))
			return;
		List<View> leaving = ReflectionHelpers.getField(v, "mDisappearingChildren");
		for (View c : leaving == null ? Collections.<View>emptyList() : new ArrayList<View>(leaving))
			if (c.getAnimation() == null || c.getAnimation().hasEnded())
				ReflectionHelpers.callInstanceMethod(v, "finishAnimatingView", ClassParameter.from(View.class, c), ClassParameter.from(Animation.class, c.getAnimation()));
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			leave(((ViewGroup) v).getChildAt(i));
	}

	// --- the device's part: looper, activities, services

	/**
	 * Runs the main looper (and tasks due within a second) until the app and network have been
	 * quiet for 30 rounds of 10 ms (counted in rounds: the clock here is Robolectric's).
	 */
	public void settle() throws Exception {
		settle(3000, 30);
	}

	/** Runs the main looper until quiet for that many rounds, moving the clock on by at most limit ms. */
	private void settle(long limit, int rounds) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long advanced = 0;
		int quiet = 0, served = Network.served();
		for (int round = 0; round < 3000 && quiet < rounds; round++) {
			boolean did = !main.isIdle();
			main.idle();
			long next = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			if (main.getNextScheduledTaskTime().toMillis() > 0 && next <= 1000 && advanced + next <= limit) {
				main.idleFor(Duration.ofMillis(Math.max(next, 1)));
				advanced += Math.max(next, 1);
				did = true;
			}
			for (View root : screen())
				did |= scroll(root);
			did |= startComponents();
			did |= finishActivities();
			toasts();
			quiet = did || Network.busy() || Network.served() != served ? 0 : quiet + 1;
			served = Network.served();
			Thread.sleep(10);
		}
	}

	/** Prints the toasts shown since the last look. */
	private void toasts() {
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (toasts = Math.min(toasts, shown.size()); toasts < shown.size(); toasts++) {
			Toast t = shown.get(toasts);
			String text = ReflectionHelpers.getField(shadowOf(t), "text");
			System.out.println("toast: " + (text != null ? text : texts(t.getView())));
		}
	}

	/** The texts of a view's text views (a toast's own view), one after another. */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b.append(b.length() == 0 ? "" : " ").append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString().trim();
	}

	/** An intent whole, as another app gets it: action, data, type, component and extras (an intent among them the same way). */
	private static String describe(Intent i) {
		StringBuilder b = new StringBuilder();
		b.append(i.getAction() == null ? "" : " act=" + i.getAction()).append(i.getData() == null ? "" : " dat=" + i.getData());
		b.append(i.getType() == null ? "" : " typ=" + i.getType()).append(i.getComponent() == null ? "" : " cmp=" + i.getComponent().flattenToShortString());
		for (String key : i.getExtras() == null ? Collections.<String>emptySet() : i.getExtras().keySet()) {
			Object v = i.getExtras().get(key);
			b.append(' ').append(key).append('=').append(v instanceof Intent ? "{" + describe((Intent) v) + "}" : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
		}
		return b.toString().trim();
	}

	/** Moves scrolling views on, as the frames drawn meanwhile would (a pager turning its page); true if one moved. */
	private static boolean scroll(View v) {
		int x = v.getScrollX(), y = v.getScrollY();
		v.computeScroll();
		boolean moved = x != v.getScrollX() || y != v.getScrollY();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				moved |= scroll(((ViewGroup) v).getChildAt(i));
		return moved;
	}

	private boolean startComponents() throws Exception {
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		for (IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; )
			started.add(r);
		shadowOf(app).clearNextStartedActivities();
		Collections.reverse(started);
		for (IntentForResult r : started) {
			if (Billing.isPurchase(r.intent))
				purchase(r.intent);
			else
				launch(r.intent, top(), r.requestCode);
		}
		boolean did = !started.isEmpty();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			did = true;
			if (Billing.ACTION.equals(i.getAction()))
				continue;
			ResolveInfo info = app.getPackageManager().resolveService(i, 0);
			if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) {
				System.out.println("device: no service here for " + describe(i));
				continue;
			}
			ServiceController<? extends Service> s = services.get(info.serviceInfo.name);
			if (s == null) {
				s = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), i).create();
				services.put(info.serviceInfo.name, s);
			}
			s.withIntent(i).startCommand(0, services.size());
		}
		return did;
	}

	/** The Play Store's purchase screen, started by the top activity's intent sender, answered by its stand-in. */
	private void purchase(Intent buy) throws Exception {
		Intent data = Billing.purchase(buy);
		int code = data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		System.out.println("device: Play Store purchase of " + buy.getStringExtra("productId") + " ends " + (code == Activity.RESULT_OK ? "paid" : "cancelled"));
		shadowOf(top()).callOnActivityResult(shadowOf(top()).getLastIntentSenderRequest().requestCode, code, data);
	}

	private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
			System.out.println("intent: " + describe(intent) + (info == null ? "" : " (" + info.activityInfo.packageName + "/" + info.activityInfo.name + " received it)"));
			toOtherApps.add(intent);
			Intent answer = info != null && info.activityInfo.packageName.equals(TordeRioApp.PACKAGE) && requestCode >= 0 ? TordeRioApp.answer(intent) : null;
			if (answer != null) {
				System.out.println("device: the TordeRio app answers " + describe(answer));
				shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, answer);
			}
			TextSmsParams sms = Device.sendSms(intent);
			if (sms != null)
				System.out.println("sms: " + sms.getDestinationAddress() + " " + sms.getText());
			return;
		}
		Task below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null)
			below.controller.pause().windowFocusChanged(false);
		Task t = new Task();
		t.caller = caller;
		t.intent = intent;
		t.requestCode = requestCode;
		t.controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().windowFocusChanged(true);
		stack.add(t);
		if (below != null && !t.controller.get().getWindow().isFloating()) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	private boolean finishActivities() {
		boolean did = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Task t = stack.get(i);
			Activity a = t.controller.get();
			if (!a.isFinishing())
				continue;
			did = true;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (wasTop)
				t.controller.pause();
			// as on Android: the caller is started again, gets the result, then is resumed
			Task back = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
			if (back != null && back.stopped)
				back.controller.restart();
			if (t.caller != null && t.requestCode >= 0 && !t.caller.isDestroyed())
				shadowOf(t.caller).receiveResult(t.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			if (back != null) {
				back.stopped = false;
				back.controller.resume().topActivityResumed(true).windowFocusChanged(true);
			}
			if (!t.stopped)
				t.controller.stop();
			t.controller.destroy();
			System.out.println("device: " + a.getClass().getSimpleName() + " finished");
		}
		return did;
	}
}
