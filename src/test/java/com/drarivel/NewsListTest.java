/*
 * Tests the news tab and its channel lists against the test server. It also provides newsTab, list
 * and titles for ChannelTest and MainActivityTest. list searches the pager inside rl for the list
 * whose type_id matches the channel and that already holds rows. titles joins the channel strip
 * texts with single spaces. The tests cover the carousel, paging, the subject block,
 * pull-to-refresh, the offline copy, a failed load-more, the back key, and image download and
 * placeholders.
 */
package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivel.annex.DataApplication;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.news.MainActivity;
import com.drarivel.news.NewsActivity;
import com.drarivel.news.NewsListActivity;
import com.drarivel.newslistview.XListView;
import com.drarivel.picture.PictureActivity;
import com.drarivel.video.VideoActivity;

import java.util.ArrayList;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NewsListTest extends AppTest {

	static NewsListActivity newsTab(MainActivity main) {
		waitFor("the news tab", () -> main.getCurrentActivity() instanceof NewsListActivity);
		return (NewsListActivity) main.getCurrentActivity();
	}

	/** The list of a channel, once its first page has come. */
	static XListView list(NewsListActivity news, int channelId) {
		// A one-slot array lets the lambda hand the list out, because captured locals must be
		// effectively final.
		XListView[] found = new XListView[1];
		waitFor("channel " + channelId, () -> {
			ViewGroup rl = (ViewGroup) news.findViewById(R.id.rl);
			// rl has no child before the pager is added, so the search waits until one is there.
			if (rl.getChildCount() > 0) {
				ViewPager pager = (ViewPager) rl.getChildAt(0);
				for (int i = 0; i < pager.getChildCount(); i++) {
					XListView list = (XListView) pager.getChildAt(i);
					// A list with no rows yet is passed over, so list returns only once the
					// channel's first page has arrived.
					if (list.type_id == channelId && list.newsArr.size() > 0) {
						found[0] = list;
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static String titles(NewsListActivity news) {
		LinearLayout title_ll = (LinearLayout) news.findViewById(R.id.title_ll);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < title_ll.getChildCount(); i++) {
			titles.append(((TextView) title_ll.getChildAt(i)).getText()).append(' ');
		}
		// trim drops the trailing space, giving for example "要闻 国内 国际".
		return titles.toString().trim();
	}

	@Test
	public void newsTabShowsTheShownChannelsAndTheirRows() {
		NewsListActivity news = newsTab(launch());
		XListView list = list(news, 1);
		assertEquals("要闻 国内 国际", titles(news));
		shadowOf(Looper.getMainLooper()).idle();
		// the pinned news make the carousel, then the news rows follow
		assertTrue(list.newsArr.get(0) instanceof ArrayList);
		assertEquals("全国两会今日开幕", ((TextView) list.getChildAt(1).findViewById(R.id.tv_title)).getText());
		assertEquals("政府工作报告提出今年发展目标", ((TextView) list.getChildAt(2).findViewById(R.id.news_title)).getText());

		int[] changes = changes(list);
		list.mFooterView.performClick();
		// The footer loads page two, taking newsArr from 10 to 15.
		waitFor("the second page", () -> list.newsArr.size() == 15);
		assertTrue("the list is told of its new rows", changes[0] > 0);

		// Positions count the header, so position 1 is the carousel, and positions 2, 4 and 6 are
		// a news, a video and a picture row.
		list.performItemClick(null, 1, 0);
		assertNull("the carousel row itself opens nothing", shadowOf((Activity) news).getNextStartedActivity());
		list.performItemClick(null, 2, 0);
		assertEquals(NewsActivity.class.getName(), shadowOf((Activity) news).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 4, 0);
		assertEquals(VideoActivity.class.getName(), shadowOf((Activity) news).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 6, 0);
		assertEquals(PictureActivity.class.getName(), shadowOf((Activity) news).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void carouselHasAPageForEachPinnedNewsWithAPicture() {
		NewsListActivity news = newsTab(launch());
		list(news, 1);
		((LinearLayout) news.findViewById(R.id.title_ll)).getChildAt(2).performClick();
		XListView list = list(news, 3);
		ViewPager carousel = (ViewPager) list.getAdapter().getView(1, null, list).findViewById(R.id.vp);
		// Channel 3's carousel has a single page because only pinned news with a picture get a
		// page.
		assertEquals(1, carousel.getAdapter().getCount());
	}

	@Test
	public void subjectBlockShowsAllItsNewsOnMore() {
		NewsListActivity news = newsTab(launch());
		XListView list = list(news, 1);
		// Adapter position 7 is the subject block with its own inner list.
		View row = list.getAdapter().getView(7, null, list);
		ListView subject_list = (ListView) row.findViewById(R.id.subject_list);
		assertEquals("专题：春运回家路", ((TextView) row.findViewById(R.id.subject_title)).getText());
		// The "more" control is child 2 of the subject list's parent.
		View more = ((ViewGroup) subject_list.getParent()).getChildAt(2);
		more.performClick();
		// After "more", the inner list is sized to show all three items at 84 dp each, converted
		// by dip2px; the control then hides.
		assertEquals(3 * ParentActivity.dip2px(news, 84), subject_list.getLayoutParams().height);
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void pullingTheListDownRefreshesIt() {
		NewsListActivity news = newsTab(launch());
		XListView list = list(news, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// A header height of 0 means the refresh header is collapsed before the drag.
		assertEquals(0, list.getChildAt(0).getHeight());
		int[] changes = changes(list);
		settle();
		holdRequests();
		// Requests are held so the emptied list can be seen before the refreshed page arrives; the
		// 390 px downward drag starts the refresh.
		drag(list, 100, 10, 100, 400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.newsArr.size());
		assertTrue("the list is told it was emptied", changes[0] > 0);
		sendRequests();
		waitFor("the refreshed page", () -> list.newsArr.size() == 10);
	}

	@Test
	public void offlineTheNewsTabShowsWhatItKept() {
		NewsListActivity online = newsTab(launch());
		list(online, 1);
		settle();
		// The first launch kept the channel list and the first page, so the offline MainActivity
		// shows the same titles and 10 rows, along with the failure toast.
		server.stop();
		NewsListActivity news = newsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		XListView list = list(news, 1);
		assertEquals("要闻 国内 国际", titles(news));
		assertEquals("网络连接失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(10, list.newsArr.size());
	}

	@Test
	public void aFailedLoadMoreAsksForTheSamePageNextTime() throws Exception {
		XListView list = list(newsTab(launch()), 1);
		settle();
		server.stop();
		list.mFooterView.performClick();
		waitFor("the kept first page", () -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
		server = NewsServer.start(0);
		// The client's base URL is pointed at the new server, which may not share the old address.
		TwitterRestClient.urlT = server.url();
		list.mFooterView.performClick();
		// The retry must ask for page two again, so the rows grow from 10 to 15.
		waitFor("the second page", () -> list.newsArr.size() == 15);
	}

	@Test
	public void firstBackOnlyAsksForASecond() {
		NewsListActivity news = newsTab(launch());
		// The first back key is consumed (true) and shows a toast instead of finishing.
		assertTrue(news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(news.isFinishing());
	}

	@Test
	public void rowImagesAreDownloaded() {
		NewsListActivity news = newsTab(launch());
		XListView list = list(news, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView face = (ImageView) list.getChildAt(2).findViewById(R.id.news_face);
		// The row image is done once the bitmap on the view is the downloaded one, 160 px wide.
		waitFor("the downloaded image", () -> ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 160);
	}

	@Test
	public void untilThenAViewShowsThePlaceholderItsTagAsksFor() {
		server.stop();
		// With the server stopped every download fails, so each view keeps the placeholder its
		// listimg tag selects. That is 128, 48 or 64 px wide, and a null tag gives 64; "no" leaves
		// no drawable, written as -1.
		String[] tags = { "listimg", "sethead", null, "no" };
		int[] widths = { 128, 48, 64, -1 };
		for (int i = 0; i < tags.length; i++) {
			ImageView view = new ImageView(RuntimeEnvironment.getApplication());
			view.setTag(R.id.listimg, tags[i]);
			DataApplication.IMAGE_CACHE.get(server.url() + "missing" + i, view);
			waitFor("the failed download", () -> true);
			assertEquals(widths[i], view.getDrawable() == null ? -1 : ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		}
	}
}
