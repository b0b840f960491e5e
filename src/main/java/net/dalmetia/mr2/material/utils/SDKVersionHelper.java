/*
 * Static checks of the running API level. Each method returns true when Build.VERSION.SDK_INT is
 * at or above its named Android release. For example, isClipPathSupported requires JELLY_BEAN_MR2,
 * API 18.
 */
package net.dalmetia.mr2.material.utils;

import android.os.Build;

/**
 * Abstract with only static methods, so callers use it without creating an instance.
 */
public abstract class SDKVersionHelper {

    public static boolean isKitkatSDKOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLolliPopSDKOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isClipPathSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isJellyBeanSDKOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isHoneyCombSDKOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

}
