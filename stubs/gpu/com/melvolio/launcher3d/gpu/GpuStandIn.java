// Stand-in for the GPU device, drawing nothing: one Proxy implementing libGDX's GL20 and Android's GL10
// answers what libGDX asks (version, fresh ids, compile/link status), and this driver plays the GL
// thread's part (surface created/changed, frames) on the test thread, since no GL surface exists
// under Robolectric.
package com.melvolio.launcher3d.gpu;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class GpuStandIn {
	private static final AtomicInteger ids = new AtomicInteger();
	/** Implements both GL20 and GL10. */
	public static final Object GPU = Proxy.newProxyInstance(GpuStandIn.class.getClassLoader(),
			new Class<?>[]{GL20.class, GL10.class}, (proxy, m, a) -> answer(m, a));
	private static AndroidGraphics graphics;

	private GpuStandIn() {
	}

	private static Object answer(Method m, Object[] a) {
		switch (m.getName()) {
			case "glGetString":
				// Any other string, such as the vendor or extensions, is empty here, where a real
				// driver reports its own text.
				return (Integer) a[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
			case "glCreateShader": case "glCreateProgram": case "glGenTexture":
			case "glGenBuffer": case "glGenFramebuffer": case "glGenRenderbuffer":
				return ids.incrementAndGet();
			case "glGenTextures": case "glGenBuffers": case "glGenFramebuffers": case "glGenRenderbuffers":
				for (int i = 0; i < (Integer) a[0]; i++) put(a, 1, i, ids.incrementAndGet());
				return null;
			case "glGetShaderiv": case "glGetProgramiv":
				int p = (Integer) a[1];
				// Compile and link status and every other query read 1, and the counts of active
				// attributes and uniforms read 0, where a real driver reports actual values.
				put(a, 2, 0, p == GL20.GL_ACTIVE_ATTRIBUTES || p == GL20.GL_ACTIVE_UNIFORMS ? 0 : 1);
				return null;
			case "glGetIntegerv":
				put(a, 1, 0, (Integer) a[0] == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
				return null;
			case "glCheckFramebufferStatus":
				// Always complete here, whatever is attached.
				return GL20.GL_FRAMEBUFFER_COMPLETE;
		}
		Class<?> t = m.getReturnType();
		return t == String.class ? "" : t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0
				: t == float.class ? (Object) 0f : t == long.class ? (Object) 0L : null;
	}

	/** Writes v at index i of argument b: an IntBuffer (from its position) or an int[] followed by an offset. */
	private static void put(Object[] a, int b, int i, int v) {
		if (a[b] instanceof IntBuffer) {
			IntBuffer buf = (IntBuffer) a[b];
			buf.put(buf.position() + i, v);
		} else {
			((int[]) a[b])[(Integer) a[b + 1] + i] = v;
		}
	}

	/** Gives the set-up app's libGDX view a surface of width x height: create() runs the first time, then resize(). */
	public static AndroidGraphics attach(AndroidApplication app, int width, int height) {
		graphics = (AndroidGraphics) app.getGraphics();
		graphics.setGL20((GL20) GPU);
		graphics.onSurfaceCreated((GL10) GPU, null);
		graphics.onSurfaceChanged((GL10) GPU, width, height);
		return graphics;
	}

	/** One frame: posted runnables, queued input, render(). */
	public static void frame() {
		graphics.onDrawFrame((GL10) GPU);
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) frame();
	}

	/** Queues a touch (a MotionEvent action) on the libGDX view; it reaches the app on the next frame(). */
	public static boolean touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		try {
			return graphics.getView().dispatchTouchEvent(e);
		} finally {
			e.recycle();
		}
	}

	/**
	 * Finishes the activity and takes it through pause, stop and destroy. A finishing onPause waits for
	 * a frame to take its destroy request, so a stand-in GL thread draws that frame (dispose()).
	 */
	public static void finish(ActivityController<? extends Activity> controller) throws InterruptedException {
		AndroidGraphics g = graphics;
		AtomicBoolean done = new AtomicBoolean();
		Thread glThread = new Thread(() -> {
			try {
				Field destroy = AndroidGraphics.class.getDeclaredField("destroy");
				destroy.setAccessible(true);
				while (!destroy.getBoolean(g)) {
					if (done.get()) return;
					Thread.sleep(1);
				}
				g.onDrawFrame((GL10) GPU);
			} catch (InterruptedException | ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}, "gpu-stand-in");
		glThread.setDaemon(true);
		glThread.start();
		controller.get().finish();
		controller.pause().stop().destroy();
		done.set(true);
		glThread.join();
	}
}
