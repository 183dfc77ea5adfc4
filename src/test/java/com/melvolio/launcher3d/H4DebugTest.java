package com.melvolio.launcher3d;
import org.junit.Test;
public class H4DebugTest extends LauncherTestBase {
	@Test
	public void dbg() {
		try { start(); } catch (Throwable t) {
			System.out.println("H4DBG ws=" + desktop.getWorkspace() + " model=" + launcher.model);
			throw t;
		}
	}
}
