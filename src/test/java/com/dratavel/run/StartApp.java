/*
 * Launches the app from its launcher activity against the shared backend, then gives it 500 ms
 * more of looper time. It prints the top screen's class and shown texts, and draws its decor view
 * into a PNG. NATIVE graphics mode lets the draw produce real pixels. The fixed size qualifiers
 * give the window a size, so the bitmap has nonzero dimensions.
 */
package com.dratavel.run;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: runs the app from its launcher activity with the stand-in backend,
 * prints the screen that shows and its texts, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.startShared();
        Activity screen = AppRunner.launch();
        // The extra 500 ms lets content that arrives after the first screen settles appear before
        // the texts and picture are taken.
        AppRunner.idle(500);
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppRunner.texts(root)) {
            System.out.println("  " + text);
        }
        // Bitmap.createBitmap throws on a zero width or height, which is why the screen size is
        // fixed by the qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist there.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
