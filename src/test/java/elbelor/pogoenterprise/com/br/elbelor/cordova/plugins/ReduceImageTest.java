package elbelor.pogoenterprise.com.br.elbelor.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ReduceImage: a base64 image made smaller by a percentage or to a size in kilobytes. Robolectric's
 * default (legacy) graphics reads and writes real PNG and JPEG data through ImageIO, though it
 * "decodes" any bytes, so the not-an-image answer cannot be reached here; the native graphics mode
 * would run in its own sandbox, which cannot start the server stand-in while another sandbox holds the port.
 */
@RunWith(RobolectricTestRunner.class)
public class ReduceImageTest extends SignedIn {

    private String photo;

    @Before
    @Override
    public void signIn() throws Exception {
        super.signIn();
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        photo = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private String reduce(String action, String... args) throws Exception {
        return PluginCall.exec(web, "ReduceImage", action, (Object[]) args).ok();
    }

    private String refused(String action, String... args) throws Exception {
        return PluginCall.exec(web, "ReduceImage", action, (Object[]) args).failure();
    }

    private static byte[] bytes(String quotedBase64) {
        return Base64.decode(quotedBase64.replace("\"", ""), Base64.DEFAULT);
    }

    @Test
    public void reduceImageScalesThePhotoToThePercentage() throws Exception {
        byte[] jpeg = bytes(reduce("reduceimage", photo, "50"));
        Bitmap reduced = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(100, reduced.getWidth());
        assertEquals(50, reduced.getHeight());
    }

    @Test
    public void reduceImageKbMakesThePhotoFitTheKilobytes() throws Exception {
        assertTrue(bytes(photo).length > 20 * 1024);
        byte[] jpeg = bytes(reduce("reduceimagekb", photo, "20"));
        assertTrue(String.valueOf(jpeg.length), jpeg.length <= 20 * 1024);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    @Test
    public void reduceImageAnswersErrorsForMissingOrBadArguments() throws Exception {
        assertTrue(refused("reduceimage", "", "50").contains("indice 0"));
        assertTrue(refused("reduceimage", photo).contains("(porcentagem) nao informado"));
        assertTrue(refused("reduceimage", photo, "metade").contains("precisa ser um numero"));
        assertTrue(refused("reduceimagekb", " ", "20").contains("indice 0"));
        assertTrue(refused("reduceimagekb", photo).contains("(kb destino) nao informado"));
        assertTrue(refused("reduceimagekb", photo, "20kb").contains("precisa ser um numero"));
    }
}
