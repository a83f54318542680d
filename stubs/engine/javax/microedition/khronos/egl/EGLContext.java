package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * GL stand-in: EGL's entry point, ahead of android-all's on the test class path. The real one starts
 * the device's EGL driver, which the host lacks, and classes under javax are loaded outside
 * Robolectric's sandbox, where no shadow reaches them. This EGL has one context, current on every
 * thread, whose GL does only what FontRenderer asks of it: it hands out new texture names (never 0),
 * takes bind and parameter calls and tells which texture is bound (glGetIntegerv); the upload is
 * com.dalralor.stubs.ShadowGLUtils. No pixel is drawn, and any other EGL or GL call throws.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new StandInEGL();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	private static final class StandInGL implements InvocationHandler {
		private int lastTextureName = 0;
		private int boundTexture = 0;

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			switch (method.getName()) {
			case "glGenTextures":
				// Names count up and are never reused, and glDeleteTextures throws here.
				for (int i = 0; i < (Integer) args[0]; i++) {
					((int[]) args[1])[(Integer) args[2] + i] = ++lastTextureName;
				}
				return null;
			case "glBindTexture":
				// The target is ignored, so one binding serves every target, where GL keeps one
				// per target.
				boundTexture = (Integer) args[1];
				return null;
			// Accepted and dropped; no texture state is kept.
			case "glTexParameterf":
				return null;
			case "glGetIntegerv":
				if ((Integer) args[0] == GL11.GL_TEXTURE_BINDING_2D) {
					((int[]) args[1])[(Integer) args[2]] = boundTexture;
					return null;
				}
				// any other query is not in the stand-in
			default:
				throw new UnsupportedOperationException(method.getName() + " is not in the GL stand-in");
			}
		}
	}

	private static final class StandInEGL implements EGL10 {
		private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, new StandInGL());
		private final EGLContext context = new EGLContext() {
			@Override
			public GL getGL() {
				return gl;
			}
		};

		public EGLContext eglGetCurrentContext() { return context; }

		private static UnsupportedOperationException unsupported() { return new UnsupportedOperationException("not in the EGL stand-in"); }
		public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) { throw unsupported(); }
		public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { throw unsupported(); }
		public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shared, int[] attributes) { throw unsupported(); }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) { throw unsupported(); }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) { throw unsupported(); }
		public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) { throw unsupported(); }
		public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { throw unsupported(); }
		public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { throw unsupported(); }
		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { throw unsupported(); }
		public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) { throw unsupported(); }
		public EGLDisplay eglGetCurrentDisplay() { throw unsupported(); }
		public EGLSurface eglGetCurrentSurface(int readdraw) { throw unsupported(); }
		public EGLDisplay eglGetDisplay(Object nativeDisplay) { throw unsupported(); }
		public int eglGetError() { throw unsupported(); }
		public boolean eglInitialize(EGLDisplay display, int[] version) { throw unsupported(); }
		public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { throw unsupported(); }
		public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { throw unsupported(); }
		public String eglQueryString(EGLDisplay display, int name) { throw unsupported(); }
		public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { throw unsupported(); }
		public boolean eglReleaseThread() { throw unsupported(); }
		public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { throw unsupported(); }
		public boolean eglTerminate(EGLDisplay display) { throw unsupported(); }
		public boolean eglWaitGL() { throw unsupported(); }
		public boolean eglWaitNative(int engine, Object bindTarget) { throw unsupported(); }
	}
}
