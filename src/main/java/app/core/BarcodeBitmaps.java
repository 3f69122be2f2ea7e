/*
 * Turns a string into a barcode or QR bitmap with the ZXing MultiFormatWriter, then copies the
 * returned bit matrix pixel by pixel into an ARGB bitmap. For every format except QR, the
 * requested height is replaced by 60% of the width. EAN-13 output then goes through drawEanDigits,
 * which paints a white strip over the bottom of the bars and writes the digits in three groups. A
 * UTF-8 hint is passed only when some character lies above 0xFF; otherwise the writer's default
 * character set applies.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.obratra.android.R;

import java.util.EnumMap;
import java.util.Map;

public abstract class BarcodeBitmaps {

    /**
     * Draws on the given bitmap and returns that same bitmap. Expects 12 or 13 digits, since
     * shorter input makes the substring calls throw. The group anchors are fractions of the width:
     * with w = 400, the first digit starts at x 5, the left group is centred at 140 and the right
     * group ends at 380.
     */
    private static Bitmap drawEanDigits(Context ctx, Bitmap bitmap, String ean, int w, int h) {
        int rightGroupX = (int) (0.95 * w);
        int leftGroupX = (int) (0.35 * w);
        int firstDigitX = 5;

        // Appending the check digit makes the three substrings below always cover 13 characters.
        // Digits at even positions weigh 1 and odd ones weigh 3, and the outer % 10 turns a sum
        // that is already a multiple of 10 into 0 rather than 10. For example, 000000000001 gives
        // a sum of 3, so 7 is appended.
        if (ean.length() == 12) { // the writer completes 12 digits with the check digit
            int sum = 0;
            for (int i = 0; i < 12; i++) sum += (ean.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            ean += (10 - sum % 10) % 10;
        }

        String digits0 = ean.substring(0, 1);
        String digits1 = ean.substring(1, 7);
        String digits2 = ean.substring(7, 13);

        int digitHeight = 46;

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(ctx.getColor(R.color.white));
        // The 46 px white strip hides the lower ends of the bars so the 42 px digits, drawn with
        // their baseline 5 px above the bottom, sit on a plain background.
        canvas.drawRect(new Rect(0, h - digitHeight, w, h), paint);

        Paint digitsPaint = new Paint();
        Typeface font = Typeface.create("Calibri", Typeface.NORMAL);
        digitsPaint.setAntiAlias(true);
        digitsPaint.setSubpixelText(true);
        digitsPaint.setTypeface(font);
        digitsPaint.setStyle(Style.FILL);
        digitsPaint.setColor(Color.BLACK);
        digitsPaint.setTextSize(42);

        digitsPaint.setTextAlign(Align.LEFT);
        canvas.drawText(digits0, firstDigitX, h - 5, digitsPaint);

        digitsPaint.setTextAlign(Align.CENTER);
        canvas.drawText(digits1, leftGroupX, h - 5, digitsPaint);

        digitsPaint.setTextAlign(Align.RIGHT);
        canvas.drawText(digits2, rightGroupX, h - 5, digitsPaint);
        return bitmap;
    }

    public static Bitmap encode(Context ctx, String contentsToEncode, BarcodeFormat encoding, int width, int height) {
        if (contentsToEncode == null) {
            return null;
        }
        if (encoding == null) {
            return null;
        }
        // For linear formats the height follows the width: a width of 500 gives a height of 300.
        // QR codes keep the requested height.
        int ratio = (int) Math.round(width * 0.6);
        if (encoding != BarcodeFormat.QR_CODE) {
            height = ratio;
        }
        String charset = charsetFor(contentsToEncode);
        Map<EncodeHintType, Object> hints = null;
        if (charset != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // Unsupported content or format yields null, as null arguments do, so callers must
            // handle a null bitmap.
            result = writer.encode(contentsToEncode, encoding, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        } catch (WriterException e) {
            return null;
        }
        // The sizes come from the matrix rather than the arguments, so the pixel array and the
        // bitmap always match what the writer produced.
        int matrixWidth = result.getWidth();
        int matrixHeight = result.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            // Pixels are stored row by row, so in a 100-wide matrix, pixel (3, 2) lands at index
            // 203.
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

        if (encoding == BarcodeFormat.EAN_13) {
            // The original contents are passed on, and drawEanDigits adds the check digit itself
            // when only 12 digits were given.
            return drawEanDigits(ctx, bmp, contentsToEncode, matrixWidth, matrixHeight);
        }
        return bmp;
    }

    /**
     * Stops at the first character above 0xFF and returns UTF-8; an empty string or pure Latin-1
     * text returns null, which means no hint.
     */
    private static String charsetFor(CharSequence contents) {
        int i = 0;
        while (i < contents.length()) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
            ++i;
        }
        return null;
    }
}
