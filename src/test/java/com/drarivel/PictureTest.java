/*
 * Robolectric tests of the picture tab and the picture-set screen it opens. They reach the tab
 * through the launched main activity, read its channel titles and list rows, and check that a row
 * click starts PictureActivity with the set's ids. Other tests cover several cases: cached titles
 * and pages shown after the server stops, a server error forced by an unknown type id, a pull
 * followed by a scroll while the reload is held back, captions and counter while paging a set, the
 * comment total through reloads and a failed load-more, and zoom by double tap.
 */
package com.drarivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.drarivel.app.R;
import com.drarivel.newslistview.XListView;
import com.drarivel.picture.PictureActivity;
import com.drarivel.picture.PictureListActivity;
import com.drarivel.picture.photoview.PhotoView;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PictureTest extends MediaTest {

	/**
	 * Launches the app and switches to the tab picked by R.id.handling_task_activity. The cast
	 * holds only while that tab hosts PictureListActivity.
	 */
	private static PictureListActivity tab() {
		return (PictureListActivity) tab(launch(), R.id.handling_task_activity);
	}

	@Test
	public void picturesTabListsChannelsAndOpensASet() {
		PictureListActivity tab = tab();
		assertArrayEquals(new String[] { "精选图集", "风光" }, titles(tab, 2));
		// The list on pager page 0. The 3 matches the row count that the reload test below waits
		// for.
		XListView list = page(tab, R.id.pager, 0, 3);
		// Child and position 1 are used for the first set, because the pull-to-refresh list keeps
		// a view ahead of its rows.
		View row = list.getChildAt(1);
		assertEquals("图集：两会现场瞬间", text(row, R.id.news_title));
		assertEquals("4图", text(row, R.id.pictures_count));
		list.performItemClick(row, 1, 0);
		// The ids 301, 3 and 3 are the same extras that set() passes to open PictureActivity
		// directly.
		started(PictureActivity.class, 301, 3, 3);
	}

	@Test
	public void offlinePicturesTabShowsTheCachedTitlesAndFirstPage() {
		page(tab(), R.id.pager, 0, 3);
		// The first launch's page must be fully handled before the server stops, so the offline
		// launch below can show only what was stored.
		settle();
		server.stop();
		// a later launch opens its tabs at once, from the stored start images
		PictureListActivity offline = (PictureListActivity) tab(Robolectric.buildActivity(com.drarivel.news.MainActivity.class).setup().get(),
				R.id.handling_task_activity);
		assertArrayEquals(new String[] { "精选图集", "风光" }, titles(offline, 2));
		assertEquals("图集：两会现场瞬间", text(page(offline, R.id.pager, 0, 3).getChildAt(1), R.id.news_title));
	}

	@Test
	public void pictureListErrorShowsTheServersMessage() {
		PictureListActivity tab = tab();
		XListView list = page(tab, R.id.pager, 0, 3);
		// No channel has type id 999, so the refresh gets an error reply and the toast must carry
		// the server's own text.
		list.type_id = 999;
		tab.onRefresh(list);
		waitToast("栏目不存在");
	}

	/** A pull down to refresh, then, before the reply has come, a scroll up from y1 to y2. */
	static void pullAndScroll(View list, int y1, int y2) {
		settle();
		// Replies are held so that the second drag happens while the pull's reload is still in
		// flight.
		holdRequests();
		drag(list, 100, 50, 100, 600);
		// Runs the main looper so the release of the pull is handled before the scroll starts.
		shadowOf(Looper.getMainLooper()).idle();
		drag(list, 100, y1, 100, y2);
		sendRequests();
	}

	@Test
	public void aPulledListScrollsWhileItReloads() {
		XListView list = page(tab(), R.id.pager, 0, 3);
		pullAndScroll(list, 400, 200);
		// The reload must end with the same 3 rows, neither doubled nor emptied by the scroll that
		// came in between.
		waitFor("the reloaded list", () -> list.newsArr.size() == 3);
	}

	private static PictureActivity set() {
		PictureActivity set = open(PictureActivity.class, "news_id", 301, "type_id", 3, "news_type", 3);
		ViewPager pager = (ViewPager) set.findViewById(R.id.pictures_vp);
		// Ready only when the pager has a page and its PhotoView has a drawable, that is, when the
		// first image has loaded.
		waitFor("the pictures", () -> pager.getChildCount() > 0 && ((PhotoView) pager.getChildAt(0)).getDrawable() != null);
		return set;
	}

	@Test
	public void pictureSetPagesWithCaptionAndCount() {
		PictureActivity set = set();
		ViewPager pager = (ViewPager) set.findViewById(R.id.pictures_vp);
		// Four pictures, which matches the "4图" count in the list row.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("图集：两会现场瞬间", text(set, R.id.pictures_title));
		assertEquals("代表们步入会场。", text(set, R.id.pictures_content));
		// The counter is the current index plus one over the count, so setCurrentItem(2) gives
		// "3/4".
		assertEquals("1/4", text(set, R.id.picNum));
		pager.setCurrentItem(2);
		assertEquals("会场内座无虚席。", text(set, R.id.pictures_content));
		assertEquals("3/4", text(set, R.id.picNum));
	}

	@Test
	public void pictureSetCommentsKeepTheirTotalThroughPullsAndFailures() throws Exception {
		// Adds 20 comments to set 301 through the server's add_comment action before the screen
		// opens.
		for (int i = 0; i < 20; i++)
			new URL(server.url() + "add_comment&news_id=301&type_id=3&user_id=1&comment_content=c" + i).openStream().close();
		PictureActivity set = set();
		set.findViewById(R.id.comment_count_button).performClick();
		XListView list = (XListView) set.findViewById(R.id.commentlist);
		waitFor("the comments", () -> list.newsArr.size() == 20);
		pullAndScroll(list, 250, 150);
		waitFor("the reloaded comments", () -> list.newsArr.size() == 20);
		// After the pull the button still shows 22, two more than the 20 comments added here.
		assertEquals("22", text(set, R.id.comment_count_button));
		settle();
		server.stop();
		// With the server stopped, a footer click asks for the next comment page and fails.
		list.mFooterView.performClick();
		waitToast("网络连接失败！");
		// The failed load-more leaves page_num at 1, so a retry asks for the same page again.
		assertEquals(1, list.page_num);
	}

	@Test
	public void doubleTapZoomsAPictureAndBack() {
		PhotoView photo = (PhotoView) ((ViewPager) set().findViewById(R.id.pictures_vp)).getChildAt(0);
		doubleTap(photo);
		assertTrue(photo.getScale() > 1f);
		doubleTap(photo);
		// The second double tap must bring the scale back to 1, within 0.001.
		assertEquals(1f, photo.getScale(), 0.001f);
	}

	/** Two taps 100 ms apart at the picture's middle, then half a second for the zoom. */
	private static void doubleTap(View view) {
		long t = SystemClock.uptimeMillis();
		// Runs twice, with down at t and then at t + 100. Each up comes 50 ms after its down.
		for (long down = t; down <= t + 100; down += 100) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		// Moves the main looper's clock on by 500 ms so the zoom has time to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
