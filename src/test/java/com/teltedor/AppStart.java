/*
 * Drives the app as a launcher would, against the test base's server replacement, and dumps each
 * screen it reaches. If the hub finishes at once and leaves an intent, that intent's activity is
 * started and the passenger choice is clicked. The hub is then started again from the intent the
 * choice leaves. show prints the visible view tree through print and draws the same tree into a
 * numbered PNG, the counter carrying over between calls.
 */
package com.teltedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltedor.activity.CarSharingActivity;
import com.teltedor.activity.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): the server replacement and the app on its
 * launcher, as a user opens it; prints what each screen shows and saves it as target/screen-N.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppCase {
	/**
	 * Numbering starts at 1, since show increments before building the name, so the first screen
	 * is screen-1.png.
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		System.out.println("server replacement on 127.0.0.1:" + server.port());
		Activity hub = start(CarSharingActivity.class, null);
		settle();
		Intent next = next(hub);
		// Both conditions must hold; when an identity is already stored the branch is skipped and
		// the first hub is shown as it is.
		if (hub.isFinishing() && next != null) {
			// first run: the identity choice, then the hub for a passenger
			Activity choice = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			show(choice);
			choice.findViewById(R.id.choice_identity_passenger).performClick();
			hub = start(CarSharingActivity.class, next(choice));
			settle();
		}
		show(hub);
	}

	private void show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		System.out.println("== " + a.getClass().getSimpleName());
		print(root, "");
		// Exact 480 by 800 specs and the layout call give the decor view a fixed size before
		// drawing; otherwise it could have no size and draw nothing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		String file = "target/screen-" + (++shot) + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(saved as " + file + ")");
	}

	private static void print(View v, String indent) {
		// A gone view is left out with its whole subtree, while an invisible one is still printed,
		// with a marker.
		if (v.getVisibility() == View.GONE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		// Ids of zero or below are skipped; a positive id with no resource entry throws, and the
		// line keeps only the class name.
		if (v.getId() > 0) {
			try {
				line.append(" #").append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException noName) {
				// a view made in code
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			line.append(" \"").append(((TextView) v).getText()).append('"');
		}
		if (v.getVisibility() == View.INVISIBLE) {
			line.append(" (invisible)");
		}
		System.out.println(line);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
