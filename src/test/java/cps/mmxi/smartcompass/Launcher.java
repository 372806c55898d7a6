/*
 * Produces a picture of the started screen instead of checking anything: with native graphics, the
 * laid-out decor view is drawn onto a bitmap of its own size and saved as a PNG.
 */
package cps.mmxi.smartcompass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's launcher does, on a Robolectric phone with gravity, accelerometer
 * and magnetic sensors, and writes its window to target/compass.png. Kept out of the plain test
 * run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Compass compass = Phone.start().get();
		View window = compass.getWindow().getDecorView();
		// The size is known only because setup() has laid the window out.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws.
		try (FileOutputStream png = new FileOutputStream("target/compass.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Compass started; its window is in target/compass.png");
	}
}
