/*
 * Runs the app's launcher discovery screen under Robolectric with native graphics, then lets the
 * main looper work until a shown list holds more than one row. It then prints every shown
 * non-empty text, lays the window out at 480x800 and saves it as a PNG. The three static helpers
 * each walk the view tree depth-first from the window's decor view.
 */
package jp.tornelia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.tornelia.module.novel.NovelDiscoveryActivity;

/**
 * The start (not a test): the host's part for the app against the service that start.sh started.
 * Creates the launcher activity as Android does, waits for its first screen, prints its texts and
 * writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		NovelDiscoveryActivity activity = Robolectric.buildActivity(NovelDiscoveryActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// A list with one row or none counts as not yet loaded; waitFor returns as soon as this
		// holds.
		waitFor(() -> {
			ListView list = findShownList(root);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
		});
		printTexts(root);
		// Measuring with EXACTLY specs and laying out at the same 480x800 before drawing makes the
		// view tree fill the bitmap created next, whose size matches.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			// PNG is lossless, so the quality of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/start-screen.png");
	}

	private static ListView findShownList(View v) {
		// isShown also requires every ancestor to be visible, so a list inside a hidden tab is
		// passed over; the first match in pre-order wins.
		if (v instanceof ListView && v.isShown()) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findShownList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void printTexts(View v) {
		// Buttons and edit fields are TextViews too, so their labels and contents print as well.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 tries with a 20 ms sleep each, about 10 seconds in all; after the last try
		// the method returns whether or not the condition held, and the caller goes on.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
