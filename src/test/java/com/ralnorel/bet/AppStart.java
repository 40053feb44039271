package com.ralnorel.bet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches Main as its host does, against the backend stand-in, as a phone
 * and as a tablet; prints the home screen's texts and writes a PNG of each screen into target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void phone() throws Exception {
        show("phone");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tablet() throws Exception {
        show("tablet");
    }

    private static void show(String name) throws Exception {
        Main main = AppRun.start();
        View screen = main.getWindow().getDecorView();
        System.out.println("[" + name + "] home screen: " + String.join(" | ", AppRun.texts(screen)));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/home-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + name + "] screen written to " + file.getAbsolutePath());
    }
}
