/*
 * Drives the whole app in one Robolectric run. It starts the local news server and redirects
 * TwitterRestClient to the address that server reports. It then launches MainActivity twice, once
 * as a first launch that is torn down and once as a later launch. For each launch it runs the main
 * looper until the start pager shows a picture, then draws the decor view into a PNG. The order
 * matters: the client URL is set before any activity exists, the first activity is destroyed
 * before the second is built, and the server stops only after the last screenshot.
 */
package com.drarivel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.news.MainActivity;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Android's part, played by Robolectric. It runs the news server
 * replacement on 127.0.0.1, points the app's TwitterRestClient at it, launches MainActivity under
 * DataApplication as the launcher does, and writes screenshots of the start screen to target/:
 * start-first-launch.png (the first launch, on its first introduction page) and start.png (a later
 * launch, which shows the server's start images at once). Run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		NewsServer server = NewsServer.start(0);
		// Set before any activity is built, so every request the app makes during this run goes to
		// the local server.
		TwitterRestClient.urlT = server.url();

		// setup() drives the activity through create, start, resume and visible, so the view tree
		// exists before findViewById is called.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		ViewPager pager = (ViewPager) first.get().findViewById(R.id.map_vp);
		// a first launch shows the introduction pages once the server's start images have come
		idle(() -> pager.getAdapter() != null && hasImage(pager));
		screenshot(first.get(), "target/start-first-launch.png");
		// The first launch is taken fully down before the next build, so only one MainActivity is
		// live at a time.
		first.pause().stop().destroy();

		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager laterPager = (ViewPager) later.findViewById(R.id.map_vp);
		// The later launch builds its own pager, so the wait is repeated on the new one.
		idle(() -> laterPager.getAdapter() != null && hasImage(laterPager));
		screenshot(later, "target/start.png");
		// The server is stopped only here, after both screenshots have been taken.
		server.stop();
	}

	/** Whether the start pager's first page shows its picture. */
	private static boolean hasImage(ViewPager pager) {
		// A pager with no child yet counts as not ready; the cast takes the pager's page views to
		// be ImageViews.
		return pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	private static void idle(BooleanSupplier done) throws InterruptedException {
		// Gives up after 1000 rounds of about 10 ms each, roughly ten seconds, without failing;
		// the caller then captures whatever is on screen.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to post responses, which the next idle then
			// runs on the main looper.
			Thread.sleep(10);
		}
	}

	private static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Sized from the decor view's laid-out width and height; Bitmap.createBitmap rejects a
		// zero size, so the activity must already be visible and laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start screen: " + path);
	}
}
