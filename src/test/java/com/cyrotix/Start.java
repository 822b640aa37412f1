/*
 * Runs on a 360 dp xhdpi screen with native graphics, so the saved picture has real pixels. It
 * waits for the airport list before reading anything, so the printed station count is the loaded
 * one.
 */
package com.cyrotix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): runs the app from its launcher against the web services stand-in,
 * prints what the first screen shows and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Driver.start();
        Driver.waitUntil(() -> !activity.getAirports().isEmpty());

        // getResourceEntryName turns the selected item's id into its name in the resources.
        System.out.println("tab: " + activity.getResources().getResourceEntryName(
                activity.getBottomNavigation().getSelectedItemId()));
        System.out.println("fragment: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_overlay).getClass().getSimpleName());
        System.out.println("stations: " + activity.getAirports().size());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream fails if target/ does not exist; PNG ignores the quality value of 100,
        // and try-with-resources closes the file.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start.png");
    }
}
