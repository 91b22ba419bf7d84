/*
 * Classifies the device once at construction. It reads the telephony phone type and computes the
 * physical screen diagonal, then passes both to determineDeviceType. That result is stored and
 * returned unchanged by getDeviceType for the object's lifetime.
 */
package com.lorrero.otc.application;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class OtcDevice {
    private static final String TAG = OtcDevice.class.getSimpleName();

    private static final double TABLET_SIZE_INCHES = 7.0d;
    /**
     * Each constant's toString yields the same text as its constant name.
     */
    public enum OtcDeviceType {
        DEVICE_TYPE_TABLET("DEVICE_TYPE_TABLET"),
        DEVICE_TYPE_MOBILE("DEVICE_TYPE_MOBILE");

        private String name;

        OtcDeviceType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Wraps the TelephonyManager phone-type codes, adding PHONE_TYPE_UNKNOWN with code -1 for
     * codes outside the four constants.
     */
    enum AndroidPhoneType {
        PHONE_TYPE_CDMA (TelephonyManager.PHONE_TYPE_CDMA, "PHONE_TYPE_CDMA"),
        PHONE_TYPE_GSM (TelephonyManager.PHONE_TYPE_GSM, "PHONE_TYPE_GSM"),
        PHONE_TYPE_NONE (TelephonyManager.PHONE_TYPE_NONE, "PHONE_TYPE_NONE"),
        PHONE_TYPE_SIP (TelephonyManager.PHONE_TYPE_SIP, "PHONE_TYPE_SIP"),
        PHONE_TYPE_UNKNOWN (-1, "PHONE_TYPE_UNKNOWN");

        private String name;
        private int androidPhoneType;

        AndroidPhoneType(int telephonyPhoneType, String name) {
            this.name = name;
            androidPhoneType = telephonyPhoneType;
        }

        /**
         * Linear search over the constants. Any code matching none of them yields
         * PHONE_TYPE_UNKNOWN.
         */
        public static AndroidPhoneType fromTelephonyType(int androidPhoneType) {
            for(AndroidPhoneType phoneType : AndroidPhoneType.values()) {
                if(androidPhoneType == phoneType.androidPhoneType) {
                    return phoneType;
                }
            }

            return AndroidPhoneType.PHONE_TYPE_UNKNOWN;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final OtcDeviceType deviceType;

    public OtcDevice(Context context) {
        AndroidPhoneType type = getAndroidPhoneType(context);

        double screenSizeInches = getScreenSizeInches(context);

        deviceType = determineDeviceType(type, screenSizeInches);
    }

    private OtcDeviceType determineDeviceType(AndroidPhoneType androidPhoneType, double screenSizeInches) {
        // Every device is treated as a tablet, whatever its phone type or screen size
        return OtcDeviceType.DEVICE_TYPE_TABLET;
    }

    private AndroidPhoneType getAndroidPhoneType(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telManager.getPhoneType();

        return AndroidPhoneType.fromTelephonyType(phoneType);
    }

    public OtcDeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Diagonal in inches: each pixel count is divided by the real density on its axis, then
     * Pythagoras is applied. For 1200 x 1920 pixels at 240 dpi both ways, that is 5 x 8 inches,
     * and sqrt(25 + 64) ≈ 9.43 inches.
     */
    private double getScreenSizeInches(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float widthPixels = dm.widthPixels;
        float heightPixels = dm.heightPixels;
        float widthDpi = dm.xdpi;
        float heightDpi = dm.ydpi;
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;

        return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches,2));
    }
}
