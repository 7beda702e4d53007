/*
 * Keeps a process-wide detect flag and maps the device's Build.VERSION.SDK_INT onto the SDKVersion
 * enum. getInstance lazily creates one shared object under a lock. The flag accessors always go
 * through that shared object, so even an instance made with the public constructor reads and
 * writes the singleton's flag. getAndroidVersion overwrites mobileVersion before returning it, so
 * the initial none is never returned.
 */
package com.alderix.androidVersion;

public class AndroidVersionInstance {
    private static Object instanceLock = new Object();
    private static AndroidVersionInstance instance = null;
    /**
     * True from construction until setVersionDetectState changes it; isNotDetected returns it as
     * is.
     */
    private boolean detectVersion;
    public static final int ANDROID_SDK_HONEYCOMB_MR2 = 13;
    public static final int ANDROID_SDK_ICE_CREAM_SANDWICH = 14;
    public static final int ANDROID_SDK_ICE_CREAM_SANDWICH_MR1 = 15;
    public static final int ANDROID_SDK_JELLY_BEAN = 16;
    public static final int ANDROID_SDK_JELLY_BEAN_MR1 = 17;
    public static final int ANDROID_SDK_JELLY_BEAN_MR2 = 18;
    public static final int ANDROID_SDK_KITKAT = 19;
    public static final int ANDROID_SDK_KITKAT_WATCH = 20;
    public static final int ANDROID_SDK_LOLLIPOP = 21;
    public static final int ANDROID_SDK_LOLLIPOP_MR1 = 22;
    public static final String ANDROID_VERSION_KITKAT_4_4_4 = "4.4.4";

    public enum SDKVersion {
        /**
         * none and empty use keys 0 and 1, outside the SDK levels listed, so fromKey cannot
         * confuse them with a real level.
         */
        none(0),
        empty(1),
        isHONEYCOMB_MR2(13),
        isICE_CREAM_SANDWICH(14),
        isICE_CREAM_SANDWICH_MR1(15),
        isJELLY_BEAN(16),
        isJELLY_BEAN_MR1(17),
        isJELLY_BEAN_MR2(18),
        isKITKAT(19),
        isKITKAT_WATCH(20),
        isLOLLIPOP(21),
        isLOLLIPOP_MR1(22);
        private final int key;
        SDKVersion(int i) {
            key = i;
        }
        public int getKey() {
            return key;
        }
        /**
         * Linear search over all constants; a key with no constant, such as 23, returns null
         * rather than empty.
         */
        public static SDKVersion fromKey(final int key) {
            for (SDKVersion type : SDKVersion.values()) {
                if (type.getKey() == key) {
                    return type;
                }
            }
            return null;
        }
    }

    private SDKVersion mobileVersion;
    /**
     * Public, so callers can create extra objects, but their flag methods still act on the shared
     * instance.
     */
    public AndroidVersionInstance() {
        detectVersion = true;
        mobileVersion = SDKVersion.none;
    }
    public static AndroidVersionInstance getInstance() {
        // The lock makes concurrent first calls create only one instance.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AndroidVersionInstance();
            }
        }
        return instance;
    }
    public void setVersionDetectState(boolean detect) {
        // Writes the singleton's field, not this object's, whichever instance it is called on.
        AndroidVersionInstance.getInstance().detectVersion = detect;
    }

    public boolean isNotDetected() {
        return AndroidVersionInstance.getInstance().detectVersion;
    }

    public String getAndroidRelease() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Each call reads SDK_INT afresh and replaces mobileVersion; for example, 19 gives isKITKAT,
     * while 12 or 23 fall to the default and give empty.
     */
    public SDKVersion getAndroidVersion() {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        switch (sdkVersion) {
            case ANDROID_SDK_HONEYCOMB_MR2:
                mobileVersion = SDKVersion.isHONEYCOMB_MR2;
                break;
            case ANDROID_SDK_ICE_CREAM_SANDWICH:
                mobileVersion = SDKVersion.isICE_CREAM_SANDWICH;
                break;
            case ANDROID_SDK_ICE_CREAM_SANDWICH_MR1:
                mobileVersion = SDKVersion.isICE_CREAM_SANDWICH_MR1;
                break;
            case ANDROID_SDK_JELLY_BEAN:
                mobileVersion = SDKVersion.isJELLY_BEAN;
                break;
            case ANDROID_SDK_JELLY_BEAN_MR1:
                mobileVersion = SDKVersion.isJELLY_BEAN_MR1;
                break;
            case ANDROID_SDK_JELLY_BEAN_MR2:
                mobileVersion = SDKVersion.isJELLY_BEAN_MR2;
                break;
            case ANDROID_SDK_KITKAT:
                mobileVersion = SDKVersion.isKITKAT;
                break;
            case ANDROID_SDK_KITKAT_WATCH:
                mobileVersion = SDKVersion.isKITKAT_WATCH;
                break;
            case ANDROID_SDK_LOLLIPOP:
                mobileVersion = SDKVersion.isLOLLIPOP;
                break;
             case ANDROID_SDK_LOLLIPOP_MR1:
                mobileVersion = SDKVersion.isLOLLIPOP_MR1;
                break;
            default:
                mobileVersion = SDKVersion.empty;
                break;
        }
        return mobileVersion;
    }
}
