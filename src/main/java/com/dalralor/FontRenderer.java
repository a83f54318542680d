/*
 * Word-wraps a string to a fixed pixel width and either reports the size of the result or draws it
 * into an ALPHA_8 bitmap and uploads that bitmap as an OpenGL texture. Both paths build the same
 * TextProperty (wrapped lines plus per-line height), so the reported size matches what is drawn.
 * renderTextToTexture uses the EGL context current on the calling thread, so it must run on a
 * thread with a current GL context. The caller receives the texture name.
 */
package com.dalralor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.text.TextPaint;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class FontRenderer {
	private static Paint createFontPaint(float pFontSizeInPoint) {
        Paint paint = new TextPaint();
        // The float size is truncated, so 12.7 is used as 12 pixels.
        int fontSizeInPixel = (int) pFontSizeInPoint;
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(fontSizeInPixel);
        paint.setAntiAlias(true);
        return paint;
    }
	
	/**
	 * The width returned is maxLineLength, not the measured width of the text. The height is the
	 * number of wrapped lines times the line height.
	 */
	public static int[] getTextRenderSize(final String pString, final float pSize, final int maxLineLength) {

    	Paint paint = createFontPaint(pSize);
    	
    	TextProperty textProperty = computeTextProperty(pString, maxLineLength, paint);
        return new int[] {textProperty.mMaxWidth,textProperty.mTotalHeight};
    }

	/**
	 * Same rule as EngineCore.closestPowerOfTwo: the smallest power of two that is at least
	 * number, and 1 for zero or negatives.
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
	
    /**
     * Draws each wrapped line left-aligned into a power-of-two bitmap. It returns the new
     * texture's name, with glyph coverage stored as alpha.
     */
    public static int renderTextToTexture(
    		final String pString, 
    		final float pSize, 
    		final int maxLineLength) 
    {
    	Paint paint = createFontPaint(pSize);
    	
    	TextProperty textProperty = computeTextProperty(pString, maxLineLength, paint);
    	int bitmapTotalHeight = textProperty.mTotalHeight;
    	
    	int widthPOW = closestPowerOfTwo(textProperty.mMaxWidth);
        int heightPOW = closestPowerOfTwo(bitmapTotalHeight);

    	// The bitmap is padded like the texture: maxLineLength 300 with three 19-pixel lines (57)
    	// gives 512x64.
    	Bitmap bitmap = Bitmap.createBitmap(widthPOW, heightPOW, Bitmap.Config.ALPHA_8);
    	Canvas canvas = new Canvas(bitmap);
    	
    	// Starting the baseline at -top puts the first line's tallest glyph at the bitmap's top
    	// edge. For example, top=-15 and bottom=4 give baselines at 15, 34 and 53.
    	int y = computeY(paint.getFontMetricsInt());
    	
    	String[] lines = textProperty.mLines;
    	for (String line : lines) {
    		int x = computeX(line, textProperty.mMaxWidth);
    		canvas.drawText(line, x, y, paint);
    		y += textProperty.mHeightPerLine;
    	}
    	
    	// Fails unless an EGL context is current on this thread.
    	EGL10 egl = (EGL10) EGLContext.getEGL();
    	GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
    	
    	int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        // Nearest filtering keeps the text pixels sharp, with no blending between texels.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixel data has already been copied into GL by the upload, so the bitmap's memory can
        // be released here.
        bitmap.recycle();
        return textures[0];
	}
    
    /**
     * Always returns 0, so every line is left-aligned.
     */
    private static int computeX(String pText, int pMaxWidth) {
        return 0;
	}
    
    /**
     * top is negative (above the baseline), so this returns a positive offset.
     */
    private static int computeY(Paint.FontMetricsInt pFontMetricsInt) {
        return -pFontMetricsInt.top;
    }
    
    /**
     * Line height is bottom - top of the font metrics, for example 4 - (-15) = 19. The width
     * stored is the requested wrap width, so every line is laid out within that box.
     */
    private static TextProperty computeTextProperty(String pString, int pWidth, Paint pPaint) {
        Paint.FontMetricsInt fm = pPaint.getFontMetricsInt();
        
        int h = fm.bottom - fm.top;
        
        final String[] lines = splitString(pString, pWidth, pPaint);
        
        int maxContentWidth = pWidth;
        
        return new TextProperty(maxContentWidth, h, lines);
    }
    
    
    /**
     * mTotalHeight is derived once: 3 lines of 19 pixels give 57.
     */
    private static class TextProperty {
        private final int mMaxWidth;
        private final int mHeightPerLine;
        private final int mTotalHeight;
        private final String[] mLines;
        
        TextProperty(int pMaxWidth, int pHeightPerLine, String[] pLines) {
            mMaxWidth = pMaxWidth;
            mHeightPerLine = pHeightPerLine;
            mTotalHeight = (pLines.length * mHeightPerLine);
            mLines = pLines;
        }
    }
    
    /**
     * Returns null when pMaxWidth is 0. Otherwise it returns the whole string as one line if it
     * fits, or the wrapped lines if it doesn't. Line breaks in the string are not treated
     * specially.
     */
    private static String[] splitString(String pString, int pMaxWidth, Paint pPaint) {
        String[] ret = null;
        
    	if (pMaxWidth != 0) {
            final LinkedList<String> strList = new LinkedList<String>();
            int lineWidth = (int)Math.ceil(pPaint.measureText(pString));
            
            if (lineWidth > pMaxWidth) {
                strList.addAll(divideStringWithMaxWidth(pString, pMaxWidth, pPaint));
            } else {
                strList.add(pString);
            }
            
            ret = new String[strList.size()];
            strList.toArray(ret);
        }
    	
    	return ret;
    }
    
    /**
     * Grows the line one character at a time, measuring from start. Once it reaches pMaxWidth, the
     * line is cut at the last space after start. If there is none, it is cut just before the
     * overflowing character. A single character wider than the limit becomes a line on its own.
     */
    private static LinkedList<String> divideStringWithMaxWidth(String pString, int pMaxWidth, Paint pPaint) {
        final int charLength = pString.length();
        int start = 0;
        int tempWidth = 0;
        final LinkedList<String> strList = new LinkedList<String>();
        
        for (int i = 1; i <= charLength; ++i) {
            tempWidth = (int)Math.ceil(pPaint.measureText(pString, start, i));
            // For example, with "hello world" and a width that "hello w" reaches, the last space
            // is at 5. "hello" is emitted, i skips to 6, and "world" is added after the loop.
            if (tempWidth >= pMaxWidth) {
                int lastIndexOfSpace = pString.substring(0, i).lastIndexOf(" ");
                
                // The space is searched in the whole prefix, so it must also lie after start;
                // otherwise the cut would fall inside the line already emitted.
                if (lastIndexOfSpace != -1 && lastIndexOfSpace > start) {
                    strList.add(pString.substring(start, lastIndexOfSpace));
                    i = lastIndexOfSpace;
                } else if (tempWidth > pMaxWidth && i - 1 > start) {
                    // i goes back to the overflowing character, so it starts the next line.
                    strList.add(pString.substring(start, i - 1));
                    
                    i--;
                } else {
                    // Reached when the width equals the limit exactly, or when one character alone
                    // exceeds it; that character stays on this line.
                    strList.add(pString.substring(start, i));
                }
                
                // Eliminate the space at the begin
                while (i < charLength && pString.charAt(i) == ' ') {
                    i++;
                }
                // The loop's ++i makes the next measurement cover just the first character of the
                // new line.
                start = i;
            }
        }
        // Whatever is left once the string is exhausted becomes the last line.
        if (start < charLength) {
            strList.add(pString.substring(start));
        }
        return strList;
    }
}
