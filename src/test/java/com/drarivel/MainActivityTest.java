/*
 * Checks MainActivity's start flow against the test server. A first launch shows five introduction
 * pages and then the tab host, and a later launch shows two kept pages with the tabs already
 * there. Skip jumps straight to the news tab, a stopped server still leads to the tabs, and push
 * custom content is written to the TPush log. Each test builds its own MainActivity, apart from
 * launch, which the tests share.
 */
package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drarivel.annex.DataApplication;
import com.drarivel.app.R;
import com.drarivel.news.MainActivity;
import com.drarivel.news.NewsListActivity;
import com.drarivel.picture.PictureListActivity;
import com.drarivel.set.SetActivity;
import com.drarivel.video.VideoListActivity;
import com.tencent.android.tpush.XGPushManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTest {

	@Test
	public void firstLaunchShowsIntroductionAndServerImagesThenTheTabs() {
		MainActivity main = launch();
		ViewPager pager = (ViewPager) main.findViewById(R.id.map_vp);
		assertEquals(5, pager.getAdapter().getCount());
		waitFor("the news tab", () -> main.getCurrentActivity() instanceof NewsListActivity);
		// The token the app holds must be stored on the server with the value "1" before the later
		// checks run.
		waitFor("the push token", () -> "1".equals(server.tokens.get(DataApplication.getApp().getToken())));

		// Advancing the main looper by 4000 ms lets the delayed step run that moves map_rl; 2000
		// is the right margin the test then expects.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(2000, ((FrameLayout.LayoutParams) main.findViewById(R.id.map_rl).getLayoutParams()).rightMargin);

		// Each tab id is checked against the type of activity it hosts, and the news tab is
		// checked last.
		assertTrue(tab(main, R.id.handling_task_activity) instanceof PictureListActivity);
		assertTrue(tab(main, R.id.shuaxin) instanceof VideoListActivity);
		assertTrue(tab(main, R.id.return_task_activity) instanceof SetActivity);
		assertTrue(tab(main, R.id.new_task_activity) instanceof NewsListActivity);
	}

	@Test
	public void skipOnTheFirstPageOpensTheNewsTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The test waits only for the pager adapter, not for the news tab, so the skip click
		// happens while the start pages are still showing.
		waitFor("the start pages", () -> ((ViewPager) main.findViewById(R.id.map_vp)).getAdapter() != null);
		((ViewGroup) main.findViewById(R.id.map_rl)).getChildAt(1).performClick();
		NewsListActivity news = NewsListTest.newsTab(main);
		NewsListTest.list(news, 1);
		assertEquals("要闻 国内 国际", NewsListTest.titles(news));
	}

	@Test
	public void firstLaunchWithoutTheServerOpensTheTabs() {
		// With the server stopped before launch, no images or token can arrive, yet the news tab
		// must still come up and map_rl must end with the same 2000 margin.
		server.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the news tab", () -> main.getCurrentActivity() instanceof NewsListActivity);
		assertEquals(2000, ((FrameLayout.LayoutParams) main.findViewById(R.id.map_rl).getLayoutParams()).rightMargin);
	}

	@Test
	public void laterLaunchesShowTheKeptImagesAndTabsAtOnce() {
		// The first launch keeps its images, so the second MainActivity has a 2-page pager and the
		// news tab at once, with no waiting.
		launch();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.map_vp);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(main.getCurrentActivity() instanceof NewsListActivity);
		assertEquals(4, main.getTabWidget().getTabCount());
		// Paging to the second kept image must not add the tabs a second time.
		pager.setCurrentItem(1);
		assertEquals(4, main.getTabWidget().getTabCount());
	}

	@Test
	public void anActivityOpenedFromAPushLogsItsContent() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The custom content is a JSON string; the activity must log it with its prefix as the
		// last TPush entry.
		intent.putExtra(XGPushManager.CUSTOM_CONTENT, "{\"news_id\":101}");
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		assertEquals("自定义key-value:{\"news_id\":101}", ShadowLog.getLogsForTag("TPush").get(ShadowLog.getLogsForTag("TPush").size() - 1).msg);
	}
}
