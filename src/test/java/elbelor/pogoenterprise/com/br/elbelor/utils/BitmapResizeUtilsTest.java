package elbelor.pogoenterprise.com.br.elbelor.utils;

import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Reduction by percent and by size is reached through the ReduceImage plugin; here what the legacy graphics mode cannot tell. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapResizeUtilsTest {

    @Test
    public void givesNullForWhatIsNoImage() {
        String text = Base64.encodeToString("no image here".getBytes(), Base64.NO_WRAP);
        assertNull(BitmapResizeUtils.getBase64ResizedToPercentImageFrom(text, 50));
        assertNull(BitmapResizeUtils.getBase64ResizedToKilobyteImageFrom(text, 20));
    }
}
