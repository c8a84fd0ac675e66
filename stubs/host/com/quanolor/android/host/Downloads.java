package com.quanolor.android.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the game's file host (download.example), where the update check's install_url and
 * the config's language packs point: /game.apk is this app's own package (the APK the build's
 * aapt step wrote, as Robolectric's test_config names it), /lang/strings-vi.xml a Vietnamese
 * string pack in Android's strings.xml form. Anything else is a 404.
 */
public class Downloads extends StandIn {

	/** The update's APK. */
	public static final String APK = "https://download.example/game.apk";

	private static final String STRINGS_VI = """
			<?xml version="1.0" encoding="utf-8"?>
			<resources>
				<string name="com_ralbetec_choose_payment_method">Chọn phương thức thanh toán</string>
				<string name="com_ralbetec_payment_method_sms">Tin nhắn SMS</string>
				<string name="com_ralbetec_payment_method_card">Thẻ cào</string>
				<string name="com_ralbetec_payment_method_bank">Ngân hàng</string>
				<string name="com_ralbetec_payment_method_gp">Google Play</string>
			</resources>
			""";

	@Override
	public String[] hosts() {
		return new String[] { "download.example" };
	}

	@Override
	protected String answer(Request request) {
		return request.path.equals("/lang/strings-vi.xml") ? STRINGS_VI : null;
	}

	@Override
	protected String contentType() {
		return "text/xml; charset=utf-8";
	}

	@Override
	void handle(HttpExchange exchange, String host, String path, String query) throws Exception {
		if (!path.equals("/game.apk")) {
			super.handle(exchange, host, path, query);
			return;
		}
		Properties config = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
			config.load(in);
		}
		byte[] apk = Files.readAllBytes(Paths.get(config.getProperty("android_resource_apk")));
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.sendResponseHeaders(200, apk.length);
		exchange.getResponseBody().write(apk);
	}
}
