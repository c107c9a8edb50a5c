/*
 * Stand-in for the device framework's storage format service: only the component name that
 * callers start it by. The host has no such service.
 */
package com.android.internal.os.storage;

import android.content.ComponentName;

public class ExternalStorageFormatter {
    public static final ComponentName COMPONENT_NAME =
            new ComponentName("android", ExternalStorageFormatter.class.getName());
}
