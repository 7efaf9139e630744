/*
 * Runs the app's launcher activity once under Robolectric, outside the normal test suite. main
 * prepares the shared backend, runs the nested Launch test through JUnitCore and exits with 0 when
 * there are no failures, otherwise with 1. Launch resolves the launcher activity from the
 * manifest, builds it through setup, prints the visible texts of its window and renders the decor
 * view to a PNG.
 */
package com.taldavo.carpooling;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.Backend;

/**
 * The start: launches the app in Robolectric as Android would, from the manifest's launcher
 * through ApplicationController, against the backend replacement and the Google stand-in in
 * stubs/. Prints the texts of the first screen and saves it as target/start.png.
 */
public class StartApp {

	public static void main(String[] args) {
		// The shared backend is set up before JUnitCore runs, so it exists before the launched
		// activity starts.
		Backend.shared();
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The class comes from the launch intent, so whichever activity the manifest marks as
			// launcher is the one built.
			Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
			View root = activity.getWindow().getDecorView();
			System.out.println(activity.getClass().getSimpleName() + " (" + RuntimeEnvironment.getApplication().getClass().getSimpleName() + ")");
			printTexts(root);
			// The bitmap takes the laid-out size of the decor view, and native graphics mode lets
			// draw produce real pixels into it.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The file is opened relative to the working directory, so the target directory must
			// already exist there.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start.png");
		}

		private static void printTexts(View view) {
			// A view that is not VISIBLE is skipped together with its whole subtree, so hidden
			// texts are not printed.
			if (view.getVisibility() != View.VISIBLE) return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
