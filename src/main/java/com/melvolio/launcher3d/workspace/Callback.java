/*
 * Declares a single callback that receives an AppIcon when an event occurs.
 */
package com.melvolio.launcher3d.workspace;

public interface Callback {
    void onEvent(AppIcon appIcon);
}
