/*
 * Tries each library by name in the given order. If a load fails and the workaround is allowed,
 * the .so is extracted from the APK zip into a private app directory and loaded by path. ABIs are
 * searched in order, and the first folder that holds the file wins.
 */
package com.dalralor.loader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the game's native libraries. Where System.loadLibrary fails and the workaround is asked
 * for, the library is copied out of the APK's lib/ABI folder and loaded from there. A failure is
 * logged, not thrown.
 */
public class LibraryLoader {
	private static final String TAG = "LibraryLoader";

	public static void loadNow(Context context, String[] ABIs, String[] libraryBaseNames, boolean attemptWorkaround) {
		for (String baseName : libraryBaseNames) {
			try {
				System.loadLibrary(baseName);
			} catch (Throwable e) {
				Log.e(TAG, "loadLibrary " + baseName + " failed: " + e);
				// A null context skips the fallback, because both the APK path and the target
				// directory come from it.
				if (attemptWorkaround && context != null) {
					loadFromAPK(context, ABIs, baseName);
				}
			}
		}
	}

	private static void loadFromAPK(Context context, String[] ABIs, String baseName) {
		String fileName = "lib" + baseName + ".so";
		try {
			ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir);
			try {
				for (String abi : ABIs) {
					ZipEntry entry = apk.getEntry("lib/" + abi + "/" + fileName);
					if (entry == null) {
						continue;
					}
					// Example: base name "game" with ABIs [armeabi-v7a, armeabi] looks for
					// lib/armeabi-v7a/libgame.so, then lib/armeabi/libgame.so, and writes the
					// first hit over app_lib/libgame.so.
					File target = new File(context.getDir("lib", Context.MODE_PRIVATE), fileName);
					InputStream in = apk.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					System.load(target.getAbsolutePath());
					return;
				}
			} finally {
				apk.close();
			}
			Log.e(TAG, fileName + " is in no listed ABI folder of the APK");
		} catch (Throwable e) {
			Log.e(TAG, "loading " + fileName + " from the APK failed: " + e);
		}
	}
}
