/*
 * Static helpers shared by the picture and video tests. They wait for a tab's channel strip or one
 * of its pager pages to fill, read TextView texts, wait for a given toast, and check the extras of
 * the last activity the app asked to start. Each helper reads the views only after its waitFor
 * condition holds, so callers get settled content.
 */
package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivel.app.R;
import com.drarivel.newslistview.XListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the picture and video tests share: the channel lists of a tab and what the app showed. */
public abstract class MediaTest extends AppTest {

	/** The tab's channel titles, once shown. */
	static String[] titles(Activity tab, int count) {
		LinearLayout strip = (LinearLayout) tab.findViewById(R.id.title_ll);
		// The strip is read only once it has exactly count children; any other number keeps the
		// wait going.
		waitFor(count + " channel titles", () -> strip.getChildCount() == count);
		String[] out = new String[count];
		for (int i = 0; i < count; i++)
			out[i] = ((TextView) strip.getChildAt(i)).getText().toString();
		return out;
	}

	/** The list of the pager's page i, once it holds rows rows and shows the first (row 0 is the header). */
	static XListView page(Activity tab, int pager, int i, int rows) {
		ViewPager vp = (ViewPager) tab.findViewById(pager);
		// Pages are taken by child index, so page i needs at least i + 1 children in the pager.
		waitFor("page " + i, () -> vp.getChildCount() > i);
		XListView list = (XListView) vp.getChildAt(i);
		// A child count above 1 means at least one row beyond the header has been laid out, not
		// just loaded into newsArr.
		waitFor(rows + " rows", () -> list.newsArr.size() == rows && list.getChildCount() > 1);
		return list;
	}

	/** The text of a TextView in a row or a screen. */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static void waitToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The activity the app asked to start last, with its int extras checked. */
	static Intent started(Class<?> screen, int newsId, int typeId, int newsType) {
		// getNextStartedActivity removes the intent from the application's queue, so the next call
		// sees the following start, or null.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// An absent extra reads as 0, so an expected value of 0 also passes when the extra was
		// never put.
		assertEquals(newsId, i.getIntExtra("news_id", 0));
		assertEquals(typeId, i.getIntExtra("type_id", 0));
		assertEquals(newsType, i.getIntExtra("news_type", 0));
		return i;
	}
}
