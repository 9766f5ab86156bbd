package com.elsarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app (not a test: surefire runs it only by name, mvn test -Dtest=Start): the
 * stand-ins of stubs/ run, the app boots from its manifest, TabbarActivity opens and binds
 * SipService, and the main window is written to target/main-window.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		waitFor("the card config", () -> com.elsarex.ui.SantelApplication.cardconfigs != null);
		View window = tabbar.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/main-window.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("The main window is in target/main-window.png");
	}
}
