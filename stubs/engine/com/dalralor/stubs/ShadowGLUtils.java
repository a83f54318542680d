package com.dalralor.stubs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * GL stand-in for GLUtils' texture upload: a copy of the bitmap is put into the texture that the
 * current GL context (see javax.microedition.khronos.egl.EGLContext in stubs/engine) has bound.
 */
@Implements(GLUtils.class)
public class ShadowGLUtils {
	/** What each texture holds, by texture name. */
	public static final Map<Integer, Bitmap> textures = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());

	@Implementation
	protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
		GL10 gl = (GL10) ((EGL10) EGLContext.getEGL()).eglGetCurrentContext().getGL();
		int[] bound = new int[1];
		gl.glGetIntegerv(GL11.GL_TEXTURE_BINDING_2D, bound, 0);
		// Unlike Android's, target, level and border are ignored.
		textures.put(bound[0], bitmap.copy(bitmap.getConfig(), false));
	}
}
