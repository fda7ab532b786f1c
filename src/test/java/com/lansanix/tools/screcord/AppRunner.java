package com.lansanix.tools.screcord;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android starts it (its Application, then the launcher activity
 * of the manifest) and writes its first screen to target/first-screen.png. Not a test: run it with
 * mvn -B test -Dtest=AppRunner
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // Set up before launch, so a bindService made at startup gets the service's binder.
        Host.bindRecordService();
        View screen = Host.launch().get().getWindow().getDecorView();
        // setup() has laid out the window; a width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; the file is overwritten on each run.
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("first screen: " + png.getAbsolutePath());
    }
}
