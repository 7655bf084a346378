/*
 * Base for the app's Robolectric tests. Before each test it starts a NewsServer, points
 * TwitterRestClient at it, and swaps the HTTP client's thread pool for one that counts requests
 * and can hold them at a latch. settle uses that count, plus a scan for threads inside the JSON
 * handler, to wait until every reply has reached the main looper. stopServer releases and settles,
 * so nothing carries into the next test. The remaining helpers launch, open and drive screens.
 */
package com.drarivel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.news.MainActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test against a fresh news server replacement on 127.0.0.1, to which the app's
 * TwitterRestClient is pointed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected NewsServer server;
	/** The app's requests that have not yet handed their reply to the main looper. */
	private static final AtomicInteger inFlight = new AtomicInteger();
	/** Held, the app's requests wait before they go out. */
	private static volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception {
		server = NewsServer.start(0);
		TwitterRestClient.urlT = server.url();
		// A connection that fails to open can make the client library cut off another request's
		// connection on this JVM; such a request is tried again, as one whose answer was lost.
		AsyncHttpClient.allowRetryExceptionClass(InterruptedIOException.class);
		// the app's requests run on a pool that counts them, for settle()
		Field client = TwitterRestClient.class.getDeclaredField("client");
		// client is a private static field, hence the reflection and get(null). A core size of 0,
		// no upper bound and a SynchronousQueue give each request its own thread at once, so a
		// held request never keeps another from starting.
		client.setAccessible(true);
		((AsyncHttpClient) client.get(null)).setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>()) {
			@Override
			public void execute(Runnable request) {
				// Counted at submission, before any wait, so a held request counts as in flight.
				inFlight.incrementAndGet();
				// The latch is read at submission: only requests issued after holdRequests wait,
				// and a later holdRequests does not reach requests already submitted.
				CountDownLatch held = gate;
				super.execute(() -> {
					try {
						held.await();
						request.run();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					} finally {
						// Decremented even when the request throws or is interrupted.
						inFlight.decrementAndGet();
					}
				});
			}
		});
	}

	@After
	public void stopServer() {
		// Held requests must be released first, or settle would wait on them until it times out.
		sendRequests();
		server.stop();
		settle(); // no late reply reaches the next test
	}

	/** Runs the main looper until done holds; fails after about ten seconds. */
	protected static void waitFor(String what, BooleanSupplier done) {
		// Each of the 1000 rounds runs the looper, checks, and sleeps 10 ms; the final assert
		// checks once more before failing with the message.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out waiting for " + what, done.getAsBoolean());
	}

	/**
	 * Runs the main looper until the app has no request in flight and all replies are in, so that
	 * no late reply of an earlier load lands in the middle of what the test does next. A JSON reply
	 * is read on a thread of its own, which hands it on to the main looper when done.
	 */
	protected static void settle() {
		// Done only after two passes in a row find the looper already idle, with no request in
		// flight and no reply being read; a pass that finds posted work resets the count.
		for (int quiet = 0; quiet < 2;) {
			waitFor("the requests in flight", () -> inFlight.get() == 0 && !readingReplies());
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static boolean readingReplies() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// startsWith also matches the handler's nested classes, whose names continue after
				// a $.
				if (frame.getClassName().startsWith(JsonHttpResponseHandler.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** From now until sendRequests(), the app's requests wait, so no reply comes meanwhile. */
	protected static void holdRequests() {
		// Each call makes a new latch and drops the old one, so call sendRequests before holding
		// again, or the requests held by the earlier latch stay blocked.
		gate = new CountDownLatch(1);
	}

	protected static void sendRequests() {
		gate.countDown();
	}

	/**
	 * Launches the app as a user does on the first run: the start pages once the server's start
	 * images have come, swiped to the last page, where the tabs are added.
	 */
	protected static MainActivity launch() {
		return launch(Robolectric.buildActivity(MainActivity.class));
	}

	/** The same, with a controller the test keeps, to turn the device. */
	protected static MainActivity launch(ActivityController<MainActivity> controller) {
		// setup runs create, start, post-create, resume and visible.
		MainActivity main = controller.setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.map_vp);
		waitFor("the start pages", () -> pager.getAdapter() != null);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		return main;
	}

	/** Taps a bottom tab's radio button and answers the tab's activity. */
	protected static Activity tab(MainActivity main, int radioButton) {
		((RadioButton) main.findViewById(radioButton)).performClick();
		// Runs the work that the click posted, so the tab's activity exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getCurrentActivity();
	}

	/** Starts a screen as the app does, with these extras, shown. */
	protected static <T extends Activity> T open(Class<T> screen, Object... extras) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			// Extras alternate a name and an Integer value; an odd count or another value type
			// throws.
			intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen the activity last started, started as Android would start it. */
	protected static Activity next(Activity from) {
		// getNextStartedActivity consumes the intent, so each started screen is returned once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Counts the times the list is told that its rows changed. */
	protected static int[] changes(ListView list) {
		// A one-element array lets the observer count and the test read the total later.
		int[] changes = { 0 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		return changes;
	}

	/** A finger down at (x1, y1), moved in steps to (x2, y2), and up, 100 ms in all. */
	protected static void drag(View view, float x1, float y1, float x2, float y2) {
		long t = 1000;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves 20 ms apart, each a further fifth of the way: from y 0 to 100 they land
			// at 20, 40, 60, 80 and 100.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
	}
}
