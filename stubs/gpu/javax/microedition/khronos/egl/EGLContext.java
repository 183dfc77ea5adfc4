// Stand-in for the GPU device, drawing nothing: replaces android-all's EGLContext (native EGL) on the
// test class path, ahead of android-all. Its EGL reports one config and answers false/0/null otherwise.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final EGL egl = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[]{EGL11.class}, (proxy, m, a) -> {
				if (m.getName().equals("eglChooseConfig")) {
					// The attribute list and requested config size are ignored here, unlike real
					// EGL, which fills only configs that match them.
					if (a[2] != null) ((EGLConfig[]) a[2])[0] = new EGLConfig() {};
					((int[]) a[4])[0] = 1;
					return true;
				}
				Class<?> t = m.getReturnType();
				return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0 : null;
			});

	public static EGL getEGL() {
		return egl;
	}

	public abstract GL getGL();
}
