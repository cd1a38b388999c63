// Stand-in for Google Play services' vision BarcodeDetector (play-services-vision): the real
// detector runs in the Google Play services app, which no machine here has. This one decodes each
// frame for real with zxing core: the frame's luminance plane (PlanarYUVLuminanceSource over the
// NV21 bytes, the whole width x height), HybridBinarizer and QRCodeReader (try-harder). Only
// QR_CODE is read (Barcode.QR_CODE or ALL_FORMATS in setBarcodeFormats); a frame without a readable
// code gives an empty result. It is always operational.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        private final Context context;
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    private final int formats;
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector(int formats) {
        this.formats = formats;
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (formats != Barcode.ALL_FORMATS && (formats & Barcode.QR_CODE) == 0) {
            return found;
        }
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] luminance = new byte[width * height];
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        view.get(luminance);
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.rawValue = text;
            barcode.displayValue = text;
            found.put(0, barcode);
        } catch (ReaderException e) {
            // No readable QR code in this frame.
        } finally {
            reader.reset();
        }
        return found;
    }
}
