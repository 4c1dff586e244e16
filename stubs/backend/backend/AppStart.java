/*
 * The start host for the README's start command, not part of the app: it plays Android's part. It runs the
 * launcher activity Act_splash in Robolectric (the backend replacement running), lets it hand over to the
 * library, prints the texts on screen and writes a screenshot to target/start-library.png.
 * Run: mvn -B -q test -Dtest=AppStart -Dredirect.output=false
 */
package backend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ixroto.inbooki.AppTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("it.ixroto.inbooki", "it.ixroto.inbooki.activities.Act_splash");
		launch(main);
		idleFor(6000);
		Activity lib = launch(nextStarted());
		idleFor(1000);
		System.out.println("== " + lib.getClass().getSimpleName() + " ==");
		View root = lib.getWindow().getDecorView();
		print(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/start-library.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream file = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
