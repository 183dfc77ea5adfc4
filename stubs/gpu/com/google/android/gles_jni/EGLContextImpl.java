// Stand-in for the GPU device, drawing nothing: replaces android-all's EGLContextImpl (whose GL is
// native) on the test class path; EGL10.EGL_NO_CONTEXT is built from it.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	public EGLContextImpl(long context) {
	}

	@Override
	public GL getGL() {
		// Null here, where Android's class returns its GL object.
		return null;
	}
}
