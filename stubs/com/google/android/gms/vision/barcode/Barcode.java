// Stand-in for Google Play services' vision Barcode (play-services-vision): the real detector runs
// in the Google Play services app. One decoded code: its format and its text (rawValue as decoded,
// displayValue the same text).
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode() {
    }

    @Override
    public String toString() {
        return "Barcode{format=" + format + ", rawValue=" + rawValue + "}";
    }
}
