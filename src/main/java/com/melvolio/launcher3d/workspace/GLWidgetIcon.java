package com.melvolio.launcher3d.workspace;

/**
 * The desktop widget item (widgetId 10001). Its info spans more than one cell, so AppIcon treats
 * it as a widget: no label, the drawable fitted to its bounds, and a tap launches nothing.
 */
public class GLWidgetIcon extends AppIcon {
}
