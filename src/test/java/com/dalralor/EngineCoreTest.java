/*
 * Tests EngineCore's static helpers under Robolectric: asset offsets and sizes inside the APK, the
 * resource and document listings, device details, text measuring and rendering into GL textures,
 * synchronous HTTP, image decoding and the choice of locale. Before each test, Engine is reset and
 * then a fresh MainActivity is built and set up, so every check runs against a live activity.
 * Where a helper has to run on the GL thread, the test posts it with runOnGLThread and waits for
 * the result.
 */
package com.dalralor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextPaint;

import com.dalralor.br.MainActivity;
import com.dalralor.stubs.Engine;
import com.dalralor.stubs.ShadowGLUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineCoreTest {
	private MainActivity activity;

	@Before
	public void start() {
		// The reset comes before the activity is built, so the activity's setup already runs
		// against the reset Engine.
		Engine.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void assetsAreFoundUnderTheirApkNamesAndListedUnderTheEngineNames() throws Exception {
		// the engine reads the asset at this offset in the APK it was given
		RandomAccessFile apk = new RandomAccessFile(activity.getApplicationInfo().sourceDir, "r");
		// The offset is a byte position in the APK file at sourceDir, so seeking there and reading
		// one byte gives the asset's first character; song.saf starts with 'a' and is 3 bytes
		// long.
		apk.seek(EngineCore.getAPKAssetOffset("song.saf"));
		assertEquals('a', apk.read());
		apk.close();
		assertEquals(3, EngineCore.getAPKAssetFileSize("song.saf"));
		assertEquals(5, EngineCore.getAPKAssetFileSize("text.txt"));
		// An asset absent from the APK gives -1 for both offset and size rather than throwing.
		assertEquals(-1, EngineCore.getAPKAssetOffset("none.saf"));
		assertEquals(-1, EngineCore.getAPKAssetFileSize("none.saf"));

		// containsAll ignores order and extra entries, so the list is checked only for these names
		// being present and the other two being absent.
		List<String> resources = Arrays.asList(EngineCore.getResourceFileList());
		assertTrue(resources.containsAll(Arrays.asList("song.saf", "text.txt")));
		assertFalse(resources.contains("song.aac") || resources.contains("note.xyz"));

		// An empty file created with openFileOutput has to show up in getDocumentFileList, which
		// ties that listing to the app's private files directory.
		activity.openFileOutput("save.dat", Context.MODE_PRIVATE).close();
		assertTrue(Arrays.asList(EngineCore.getDocumentFileList()).contains("save.dat"));
	}

	@Test
	public void deviceModelOSVersionAndEthernetAddress() {
		// ShadowBuild overrides the build fields that getDeviceModel and getOSVersion are expected
		// to return unchanged.
		ShadowBuild.setModel("Pixel 9");
		ShadowBuild.setVersionRelease("15");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("0A:1B:2C:3D:4E:5F");
		// The Wi-Fi address is set on the WifiManager of the application context, where
		// getEthernetAddress is expected to find it when eth0 gives none.
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		assertEquals("Pixel 9", EngineCore.getDeviceModel());
		assertEquals("15", EngineCore.getOSVersion());
		String mac = EngineCore.getEthernetAddress();
		// eth0's address when the host has one, else the Wi-Fi address
		assertEquals(new File("/sys/class/net/eth0/address").canRead() ? mac : "0A1B2C3D4E5F", mac);
		// Either way the result is 12 uppercase hex digits with the separators removed, for
		// example 0A:1B:2C:3D:4E:5F becomes 0A1B2C3D4E5F.
		assertTrue(mac.matches("[0-9A-F]{12}"));
	}

	@Test
	public void wrappingInsideAWordKeepsEveryCharacter() {
		Paint paint = new TextPaint();
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(20);
		// Rounding up the measured width of "MMM" makes a line of this width hold exactly three
		// M's, provided getTextRenderSize measures with the same typeface and size.
		int width = (int) Math.ceil(paint.measureText("MMM"));
		int lineHeight = EngineCore.getTextRenderSize("M", 20, width)[1];
		// With a zero line height the three-line check below would pass for any number of lines,
		// so one M must give a positive height. Seven M's then wrap inside the word into three
		// lines, and the width reported is the wrap width.
		assertTrue(lineHeight > 0);
		// "MMM", "MMM" and "M"
		assertArrayEquals(new int[] {width, 3 * lineHeight}, EngineCore.getTextRenderSize("MMMMMMM", 20, width));
	}

	@Test
	public void textIsRenderedIntoANewTextureOnTheGLThread() throws Exception {
		// Both calls run inside a FutureTask posted with runOnGLThread, and the test waits at most
		// 10 seconds for it.
		FutureTask<int[]> render = new FutureTask<int[]>(new Callable<int[]>() {
			@Override
			public int[] call() {
				// The same text is rendered twice so that the two texture names can be compared;
				// they must differ, so each call allocates a new texture.
				return new int[] {EngineCore.renderTextToTexture("Order up", 20, 128), EngineCore.renderTextToTexture("Order up", 20, 128)};
			}
		});
		activity.runOnGLThread(render);
		int[] names = render.get(10, TimeUnit.SECONDS);

		assertTrue(names[0] != 0 && names[1] != 0 && names[0] != names[1]);
		// ShadowGLUtils.textures maps a texture name to the bitmap that was uploaded to it.
		Bitmap uploaded = ShadowGLUtils.textures.get(names[0]);
		assertEquals(Bitmap.Config.ALPHA_8, uploaded.getConfig());
		assertEquals(128, uploaded.getWidth());
		int height = EngineCore.getTextRenderSize("Order up", 20, 128)[1];
		// The height is rounded up to a power of two: highestOneBit(height - 1) * 2 is the
		// smallest power of two not below height. Height 45 gives highestOneBit(44) = 32, times 2
		// = 64, and height 64 gives highestOneBit(63) * 2 = 64. The width of 128 is already a
		// power of two.
		assertEquals(Integer.highestOneBit(height - 1) * 2, uploaded.getHeight());
	}

	@Test
	public void httpGetAndMultipartPostAndNullWhereNothingListens() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress when the URL
		// is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			// The handler echoes the method, the Content-Type header (concatenated as null when it
			// is absent) and the body, with status 201. The assertions therefore see exactly what
			// was sent and that a non-200 code comes through.
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(201, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// With a null body the request is a GET with no Content-Type and an empty body, hence
			// "GET null ".
			HTTPResponse get = EngineCore.synchronousHTTPRequest(url, null);
			assertEquals(201, get.getResponseCode());
			assertEquals("GET null ", new String(get.getResponseData(), "UTF-8"));
			// With a body the request becomes a multipart/form-data POST. The bytes go in a part
			// named "a" with filename "a", after a blank line and followed by CRLF.
			String post = new String(EngineCore.synchronousHTTPRequest(url, "score=7".getBytes("UTF-8")).getResponseData(), "UTF-8");
			assertTrue(post, post.startsWith("POST multipart/form-data; boundary="));
			assertTrue(post, post.contains("name=\"a\"; filename=\"a\"") && post.contains("\r\n\r\nscore=7\r\n"));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped nothing listens on the port, and the request returns null
		// instead of throwing.
		assertNull(EngineCore.synchronousHTTPRequest(url, null));
	}

	@Test
	public void decodeImagePadsToPowersOfTwoInRGBA() {
		// createBitmap starts with all pixels zero, so the middle pixel stays transparent black.
		Bitmap bitmap = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, 0xFF112233);
		bitmap.setPixel(2, 0, 0xFF445566);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

		DecodedImage image = EngineCore.decodeImage(png.toByteArray());
		assertEquals(4, image.getPowerOfTwoWidth());
		assertEquals(1, image.getPowerOfTwoHeight());
		// Width 3 pads to 4 and height 1 stays 1. Each pixel is stored as R, G, B, A, so
		// 0xFF112233 becomes 11 22 33 FF, where FF is -1 as a signed byte. The untouched middle
		// pixel and the padding column are all zeros.
		assertArrayEquals(new byte[] {0x11, 0x22, 0x33, -1, 0, 0, 0, 0, 0x44, 0x55, 0x66, -1, 0, 0, 0, 0}, image.getUncompressedImage());
	}

	@Test
	public void localeNamesTheGamesLanguagesAndFallsBackToEnglish() throws Exception {
		// getLocale is private and static, so it is looked up by reflection and invoked with a
		// null receiver.
		Method getLocale = MyLocale.class.getDeclaredMethod("getLocale");
		getLocale.setAccessible(true);
		Locale before = Locale.getDefault();
		// Each pair is a default language and the expected answer: zh gives zh-Hant, fr stays fr,
		// and pt falls back to en.
		String[][] cases = {{"zh", "zh-Hant"}, {"fr", "fr"}, {"pt", "en"}};
		try {
			for (String[] c : cases) {
				Locale.setDefault(new Locale(c[0]));
				assertEquals(c[1], getLocale.invoke(null));
			}
		} finally {
			// The default locale is shared by the whole JVM, so it is restored even when an
			// assertion fails.
			Locale.setDefault(before);
		}
	}
}
