/*
 * Provides static helpers for the engine's native side (the native methods declared here are
 * implemented there). The helpers find assets inside the APK, list asset and document files, read
 * device details, make blocking HTTP requests, decode images into power-of-two RGBA buffers and
 * hand text work to FontRenderer. Asset lookup and listing share a renaming rule: callers use .saf
 * and .txt names, while the packaged files carry .aac and .3gp. The helpers that need a Context
 * get it from MyApplication.getStaticApplicationContext, so that must be ready before they run.
 * Failures are logged and returned as -1, null or an empty string rather than thrown.
 */
package com.dalralor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class EngineCore {
	/**
	 * The .saf and .txt assets are packaged under an audio or video extension from kNoCompressExt,
	 * so they are stored uncompressed; AssetManager.openFd can only open uncompressed assets.
	 */
	private static final String SAF_FILE_EXTENSION = ".saf";
	private static final String SAF_FILE_EXTENSION_IN_APK = ".aac";
	private static final String TXT_FILE_EXTENSION = ".txt";
	private static final String TXT_FILE_EXTENSION_IN_APK = ".3gp";
	/**
	 * Extensions of assets that are stored uncompressed; getResourceFileList drops any root asset
	 * whose extension is not in this list.
	 */
	private static String[] kNoCompressExt = {".jpg", ".jpeg", ".png", ".gif",
			".wav", ".mp2", ".mp3", ".ogg", ".aac", ".mpg", ".mpeg", ".mid",
			".midi", ".smf", ".jet", ".rtttl", ".imy", ".xmf", ".mp4", ".m4a",
			".m4v", ".3gp", ".3gpp", ".3g2", ".3gpp2", ".amr", ".awb", ".wma",
			".wmv"};
	private static boolean USE_DESCENT_IN_CALCULATE_TEXT_SIZE = true;
	
	public static native void setAPKResourcePath(String apkResourcePath);
	
	public static native void setDocumentPath(String path);
	
	/**
	 * Returns the byte offset of an asset inside the APK file, or -1 when it cannot be opened;
	 * with setAPKResourcePath the native side can then read the asset straight from the archive.
	 */
	public static long getAPKAssetOffset(String filename) {
        long offset = -1;
        // Only a trailing extension is swapped because of the "$" anchor: "intro.saf" becomes
        // "intro.aac", but "a.saf.bak" is left as it is.
        filename = filename.replaceFirst(Pattern.quote(SAF_FILE_EXTENSION) + "$", SAF_FILE_EXTENSION_IN_APK);
        filename = filename.replaceFirst(Pattern.quote(TXT_FILE_EXTENSION) + "$", TXT_FILE_EXTENSION_IN_APK);
        
        try {
        	Context context = MyApplication.getStaticApplicationContext();
        	AssetManager assets = context.getAssets();
        	// Throws IOException for missing or compressed assets, which leaves offset at -1.
        	AssetFileDescriptor assFD = assets.openFd(filename);
            if(assFD != null) {
            	offset = assFD.getStartOffset();
            	assFD.close();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        return offset;
    }
	
	/**
	 * Same lookup as getAPKAssetOffset but returns the asset's length in bytes, or -1 on failure;
	 * the two together give the asset's byte range inside the APK.
	 */
	public static long getAPKAssetFileSize(String filename) {
        long fileSize = -1;
        filename = filename.replaceFirst(Pattern.quote(SAF_FILE_EXTENSION) + "$", SAF_FILE_EXTENSION_IN_APK);
        filename = filename.replaceFirst(Pattern.quote(TXT_FILE_EXTENSION) + "$", TXT_FILE_EXTENSION_IN_APK);
        
        try {
        	Context context = MyApplication.getStaticApplicationContext();
        	AssetManager assets = context.getAssets();
        	AssetFileDescriptor assFD = assets.openFd(filename);
            if(assFD != null) {
            	fileSize = assFD.getLength();
            	assFD.close();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        return fileSize;
    }
	
	/**
	 * Lists the assets at the asset root under the names callers use, mapping .aac back to .saf
	 * and .3gp back to .txt. Returns null if the asset list can't be read.
	 */
	public static String[] getResourceFileList() {
		Set<String> acceptableFileExtensions = new HashSet<String>(Arrays.asList(kNoCompressExt));
		String[] fileLists = null;
		try {
			Context context = MyApplication
					.getStaticApplicationContext();

			String[] resourceList = context.getAssets().list("");
			List<String> newList = new ArrayList<String>();
			for (int i = 0; i < resourceList.length; ++i) {
				String filename = resourceList[i];

				// Check whether we support this file extension

				int dotPos = filename.lastIndexOf('.');
				// Names with no dot are skipped without a log message; only names with a dot reach
				// the extension check.
				if (dotPos != -1) {
					String extension = filename.substring(dotPos);
					if (!(acceptableFileExtensions.contains(extension))) {
						Log.e("ResourceFile", "Illegal File extension: "+extension+". Use a supported extension!");
						continue;
					}

					// Use .saf file extension
					if (filename.endsWith(SAF_FILE_EXTENSION_IN_APK)) {
						// For example "level1.aac" is listed as "level1.saf", the name
						// getAPKAssetOffset expects and maps back.
						filename = filename.replaceFirst(Pattern.quote(SAF_FILE_EXTENSION_IN_APK) + "$",
								SAF_FILE_EXTENSION);
					}

					// Use .txt file extension
					if (filename.endsWith(TXT_FILE_EXTENSION_IN_APK)) {
						filename = filename.replaceFirst(Pattern.quote(TXT_FILE_EXTENSION_IN_APK) + "$",
								TXT_FILE_EXTENSION);
					}
					newList.add(filename);
				}
			}
			fileLists = newList.toArray(new String[0]);
		} catch (IOException e) {
			Log.wtf("getResourceFileList",
					"Can't Read from Resource File", e);
		}
		return fileLists;
	}
	
	public static String[] getDocumentFileList() {
		Context context = MyApplication.getStaticApplicationContext();
		return context.fileList();
	}
	
	public static String getDeviceModel() {
        return Build.MODEL;
    }
	
	public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
	
	/**
	 * Returns the device's hardware address as upper-case hex with the colons removed, or "" if
	 * neither source gives one.
	 */
	public static String getEthernetAddress() {
        String ethernetAddress = null;
        try {
            // The first 17 characters are the "XX:XX:XX:XX:XX:XX" form. Any Throwable (missing
            // file, shorter content) is swallowed so the Wi-Fi fallback runs.
            ethernetAddress = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
        } catch (Throwable e) {
            // Ignore error
        }
        // The Wi-Fi value is not upper-cased, so its case depends on what WifiManager returns.
        if (ethernetAddress == null) {
            WifiManager wm = (WifiManager) MyApplication.getStaticApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            ethernetAddress = wm.getConnectionInfo().getMacAddress();
        }
        if (ethernetAddress == null) {
        	ethernetAddress = "";
        }
        return ethernetAddress.replaceAll(":", "");
    }
	
	/**
	 * Reads the whole file in 1024-char chunks; the reader is closed only when reading completes.
	 */
	private static String loadFileAsString(String filePath) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			fileData.append(buf, 0, numRead);
		}
		reader.close();
		return fileData.toString();
	}

	public static native void onScreenRotation(int rotation);

	public static native void onActivityPause();
	
	public static native void setResumeFlag();
	
	public static native void setSkipPauseResumeBackgroundCode();
	
	public static native boolean isSkipPauseResumeBackgroundCode();
	
	public static native void onLowMemory();
	
	public static native String[] getProductIDs();
	
	public static native String[] getOneTimePurchaseProductIDs();
	
	public static native boolean canHandleTransactionNow();
	
	public static native void setSU(String transactionID, String data);
	
	public static native boolean kip(boolean isSubscription, String transactionID, String productID, String type);
	
	public static native boolean pm(boolean isSubscription, String transactionID, String productID, long date, String token, String isTrial);
	
	/**
	 * Thin pass-through so the native side reaches text rendering through this class; it returns a
	 * GL texture name.
	 */
	public static int renderTextToTexture(final String pString, final float pSize, final int maxLineLength) {
    	return FontRenderer.renderTextToTexture(pString, pSize, maxLineLength);
    }
	
	/**
	 * Returns {width, height} in pixels; see FontRenderer.getTextRenderSize for how each is
	 * derived.
	 */
	public static int[] getTextRenderSize(final String pString, final float pSize, final int maxLineLength) {
    	return FontRenderer.getTextRenderSize(pString, pSize, maxLineLength);
    }
	
	public static native void onCreateFinished(int width, int height);
	
	/**
	 * Blocking request: a GET when httpEntity is null, otherwise a POST with a multipart body. It
	 * returns null on a protocol or I/O error, a timeout, or a response without a body; otherwise
	 * it returns the body and status code, including non-2xx codes.
	 */
	public static HTTPResponse synchronousHTTPRequest(String url, byte[] httpEntity) {
        HTTPResponse response = null;
        HttpUriRequest httpRequest;
        if (httpEntity == null) {
        	// Get Request
        	httpRequest = new HttpGet(url);
        } else {
        	// Post Request
        	HttpPost httpPost = new HttpPost(url);
            MultipartEntity mpEntity = new MultipartEntity();
            // The bytes travel as one multipart part named "a" with filename "a".
            ByteArrayBody body = new ByteArrayBody(httpEntity, "a");
            mpEntity.addPart("a", body);
            httpPost.setEntity(mpEntity);
            httpRequest = httpPost;
        }
        
        try {
        	HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is 
        	// established. The default value is zero, that means the
        	// timeout is not used. 
        	int timeoutConnection = 1200;
        	HttpConnectionParams.setConnectionTimeout(
        			httpParameters, timeoutConnection);
        	
        	// Set the default socket timeout (SO_TIMEOUT) 
        	// in milliseconds which is the timeout for waiting for data.
        	int timeoutSocket = 2000;
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse res = httpClient.execute(httpRequest);
            HttpEntity resEntity = res.getEntity();
            // A response with no entity gives null even when a status code was received.
            if (resEntity != null) {
                byte[] data = EntityUtils.toByteArray(resEntity);
                int statusCode = res.getStatusLine().getStatusCode();
                response = new HTTPResponse(data, statusCode);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }
        return response;
    }
	
	/**
	 * Decodes encoded image bytes (any format BitmapFactory accepts) into an RGBA byte buffer
	 * padded to power-of-two dimensions, or returns null when decoding fails. The real and padded
	 * sizes are both passed to DecodedImage.
	 */
	@SuppressLint("NewApi")
	public static DecodedImage decodeImage(byte[] imageData) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        DecodedImage image;
        if (bitmap == null) {
            image = null;
        } else {
        	int imageWidth = bitmap.getWidth();
        	int imageHeight = bitmap.getHeight();
        	int[] imageInts = new int[imageWidth * imageHeight];
        	bitmap.getPixels(imageInts, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        	int powerOfTwoWidth = closestPowerOfTwo(imageWidth);
        	int powerOfTwoHeight = closestPowerOfTwo(imageHeight);
        	// getPixels gives ARGB ints whatever the bitmap's own config, and the copy loop below
        	// writes 4 bytes per pixel.
        	int bytePerPixel = 4;
        	// Padding bytes stay zero, so the area beyond the image is transparent black. For
        	// example, a 100x60 image gets a 128x64 buffer of 32768 bytes.
        	byte[] imageBytes = new byte[powerOfTwoWidth*powerOfTwoHeight*bytePerPixel];
            for (int j = 0; j < imageHeight; j++) {
                for (int i = 0; i < imageWidth; i++) {
                    int index = j*imageWidth + i;
                    int pixelColorInARGBOrder = imageInts[index];
                    // Rows are laid out with a stride of the padded width: pixel (i=3, j=2) of
                    // that 100x60 image starts at byte (2*128+3)*4 = 1036.
                    int powerOfTwoIndex = (j*powerOfTwoWidth+i)*bytePerPixel;
                    
                    // Reorders the ARGB int into R, G, B, A bytes.
                    imageBytes[powerOfTwoIndex+0] = (byte) ((pixelColorInARGBOrder>>16) & 0xFF);
                    imageBytes[powerOfTwoIndex+1] = (byte) ((pixelColorInARGBOrder>>8) & 0xFF);
                    imageBytes[powerOfTwoIndex+2] = (byte) ((pixelColorInARGBOrder>>0) & 0xFF);
                    imageBytes[powerOfTwoIndex+3] = (byte) ((pixelColorInARGBOrder>>24) & 0xFF);
                }
            }
            image = new DecodedImage(imageBytes, imageBytes.length, imageWidth, imageHeight, powerOfTwoWidth, powerOfTwoHeight);
        }
        return image;
    }
	
	/**
	 * Returns the smallest power of two that is at least number: 100 gives 128, 64 gives 64, and 0
	 * or a negative number gives 1.
	 */
	private static int closestPowerOfTwo(int number) {
        int i = 1;
        if (number == 1) {
            return i;
        }
        for (i = 1; i < number; i *= 2) {
        }
        return i;
    }
}
