package elbelor.pogoenterprise.com.br.elbelor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Reducao de imagens em base64 (plugin ReduceImage). O resultado e sempre um JPEG em base64;
 * quando a entrada nao e uma imagem o retorno e null.
 */
public class BitmapResizeUtils {

    private static final int JPEG_QUALITY = 90;
    private static final int MIN_JPEG_QUALITY = 50;
    private static final int JPEG_QUALITY_STEP = 10;
    private static final float SCALE_STEP = 0.8f;

    /**
     * A imagem com largura e altura reduzidas a percent por cento.
     */
    public static String getBase64ResizedToPercentImageFrom(String base64, Integer percent) {
        Bitmap bitmap = decode(base64);
        if (bitmap == null) {
            return null;
        }

        int width = Math.max(1, bitmap.getWidth() * percent / 100);
        int height = Math.max(1, bitmap.getHeight() * percent / 100);

        Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return Base64.encodeToString(compress(resized, JPEG_QUALITY), Base64.NO_WRAP);
    }

    /**
     * A imagem reduzida ate ter no maximo kilobytes KB: primeiro baixa a qualidade do JPEG ate
     * MIN_JPEG_QUALITY, depois diminui as dimensoes. Null se nem com 1x1 pixel couber.
     */
    public static String getBase64ResizedToKilobyteImageFrom(String base64, Integer kilobytes) {
        Bitmap bitmap = decode(base64);
        if (bitmap == null) {
            return null;
        }

        long maxBytes = kilobytes * 1024L;
        int quality = JPEG_QUALITY;
        byte[] jpeg = compress(bitmap, quality);

        while (jpeg.length > maxBytes) {
            if (quality > MIN_JPEG_QUALITY) {
                quality -= JPEG_QUALITY_STEP;
            } else {
                if (bitmap.getWidth() == 1 && bitmap.getHeight() == 1) {
                    return null;
                }
                int width = Math.max(1, (int) (bitmap.getWidth() * SCALE_STEP));
                int height = Math.max(1, (int) (bitmap.getHeight() * SCALE_STEP));
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            jpeg = compress(bitmap, quality);
        }

        return Base64.encodeToString(jpeg, Base64.NO_WRAP);
    }

    private static Bitmap decode(String base64) {
        byte[] bytes;
        try {
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
