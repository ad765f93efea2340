package de.norrebex.joinr.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR codes with a logo in their middle. The code uses the highest error correction level, so the
 * modules hidden behind the logo are restored when the code is read.
 */
public class CuteR {

    private static final int MODULE_SIZE = 10;
    /**
     * Empty modules around the code, as readers expect.
     */
    private static final int QUIET_ZONE = 4;
    /**
     * The logo's side as a part of the code's side. A quarter covers about 6 % of the code, well
     * within the 30 % that level H restores.
     */
    private static final float LOGO_SCALE = 0.25f;

    /**
     * Renders text as a QR code on white. The modules are drawn in color when colorful, otherwise
     * black. The logo, when given, is scaled into the centre on a white square. Throws when the
     * text does not fit in a QR code.
     */
    public static Bitmap ProductLogo(Bitmap logo, String text, boolean colorful, int color) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        ByteMatrix matrix = Encoder.encode(text, ErrorCorrectionLevel.H, hints).getMatrix();

        int modules = matrix.getWidth() + 2 * QUIET_ZONE;
        int size = modules * MODULE_SIZE;
        int dark = colorful ? color : Color.BLACK;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int row = y / MODULE_SIZE - QUIET_ZONE;
            for (int x = 0; x < size; x++) {
                int column = x / MODULE_SIZE - QUIET_ZONE;
                boolean set = row >= 0 && row < matrix.getHeight() && column >= 0 && column < matrix.getWidth()
                        && matrix.get(column, row) == 1;
                pixels[y * size + x] = set ? dark : Color.WHITE;
            }
        }
        Bitmap qrCode = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        qrCode.setPixels(pixels, 0, size, 0, 0, size, size);

        if (logo != null) {
            int logoSize = Math.round(matrix.getWidth() * MODULE_SIZE * LOGO_SCALE);
            int left = (size - logoSize) / 2;
            Canvas canvas = new Canvas(qrCode);
            Paint background = new Paint();
            background.setColor(Color.WHITE);
            // A white border of half a module keeps the logo's edge off the modules around it.
            int border = MODULE_SIZE / 2;
            canvas.drawRect(left - border, left - border, left + logoSize + border, left + logoSize + border, background);
            canvas.drawBitmap(logo, null, new Rect(left, left, left + logoSize, left + logoSize), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return qrCode;
    }
}
