package com.quanolor.android.host;

import com.quanolor.android.MyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Gideros engine's native side of MyActivity (libguava7androidplugin.so): the
 * four native methods, as a Robolectric shadow. The engine hands each call to the Lua game; here
 * each one is printed as the game would receive it and kept in {@link #received}.
 */
@Implements(MyActivity.class)
public class Engine extends ShadowActivity {

	/** Every call the Lua side received, in order, as printed without the "lua: " prefix. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	/** The last call the Lua side received. */
	public static String last() {
		return received.get(received.size() - 1);
	}

	private static void receive(String call) {
		received.add(call);
		System.out.println("lua: " + call);
	}

	@Implementation
	protected static void NativeLuaBridgeDispatchEvent(String receiver, String func, String[] keys_value) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < keys_value.length; i += 2)
			b.append(b.length() == 0 ? "" : ",").append(keys_value[i]).append('=').append(keys_value[i + 1]);
		receive(receiver + "." + func + " {" + b + "}");
	}

	@Implementation
	protected static void NativeLuaBridgeCall(String func, String[] params) {
		receive(func + "(" + String.join(",", params) + ")");
	}

	@Implementation
	protected static void NativeLuaBridgeCallNoParam(String func) {
		receive(func + "()");
	}

	@Implementation
	protected static void NativeInit() {
		received.clear();
	}
}
