/*
 * Drives the channel editor opened from the news tab and checks that the new channel order reaches
 * the tab in two ways. It arrives through the activity result, and it is still there after a fresh
 * MainActivity starts. So the choice has to be kept beyond the editor and the first activity.
 */
package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.drarivel.app.R;
import com.drarivel.news.ChannelActivity;
import com.drarivel.news.MainActivity;
import com.drarivel.news.NewsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChannelTest extends AppTest {

	@Test
	public void chosenChannelsMakeTheNewsTabInTheirOrderAfterARestartToo() {
		NewsListActivity news = NewsListTest.newsTab(launch());
		NewsListTest.list(news, 1);
		news.findViewById(R.id.channel_button).performClick();
		ChannelActivity channels = (ChannelActivity) next(news);
		GridView user = (GridView) channels.findViewById(R.id.user_grid);
		GridView other = (GridView) channels.findViewById(R.id.other_grid);
		// The clicks below rely on these counts: three channels in the user grid and one in the
		// other grid.
		waitFor("the channels", () -> user.getCount() == 3 && other.getCount() == 1);

		// Clicking the first user channel and then the first other channel changes the strip from
		// the "要闻 国内 国际" that NewsListTest sees to "国内 国际 财经".
		user.performItemClick(null, 0, 0);
		other.performItemClick(null, 0, 0);
		// Leaving the editor must set result code 10 along with an intent.
		channels.onBackPressed();
		assertEquals(10, shadowOf(channels).getResultCode());
		// Robolectric does not deliver results back, so the test calls onActivityResult itself
		// with request code 1 and the editor's result.
		news.onActivityResult(1, 10, shadowOf(channels).getResultIntent());
		NewsListTest.list(news, 2);
		assertEquals("国内 国际 财经", NewsListTest.titles(news));

		// A MainActivity built from scratch must read the kept order, not just the order held in
		// memory.
		NewsListActivity restarted = NewsListTest.newsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		NewsListTest.list(restarted, 2);
		assertEquals("国内 国际 财经", NewsListTest.titles(restarted));
	}
}
