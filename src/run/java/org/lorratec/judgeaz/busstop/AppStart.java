/*
 * The start command (see README): runs the app in its host, Robolectric, with the server stand-in, and writes a
 * screenshot of the main screen to target/screen.png. Not one of the tests: the test command does not run it.
 */
package org.lorratec.judgeaz.busstop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes draw put real pixels in the bitmap, which is what the screenshot
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        try {
            MainActivity main = Host.start();
            View screen = main.getWindow().getDecorView();
            // The decor view has its size after Host.start has set the activity up.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The app's main screen: " + file);
        } finally {
            Host.stop();
        }
    }
}
