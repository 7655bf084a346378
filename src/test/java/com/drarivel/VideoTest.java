/*
 * Robolectric tests of the video tab, the video screen and the full-screen player. openTab
 * launches MainActivity through a kept controller, moves to the video tab and takes its first
 * channel's list and its shared Player. The tests check the following: play inside a row and the
 * stop on a page change, a scroll away or a channel change; rotation to full screen and back;
 * cached pages shown offline; pull-to-refresh; and server errors. A video screen must play,
 * restart after completion and list related news, hot news and comments. PlayerActivity must hand
 * back its progress and playing state.
 */
package com.drarivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarivel.app.R;
import com.drarivel.news.MainActivity;
import com.drarivel.news.NewsActivity;
import com.drarivel.newslistview.XListView;
import com.drarivel.video.Player;
import com.drarivel.video.PlayerActivity;
import com.drarivel.video.VideoActivity;
import com.drarivel.video.VideoListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class VideoTest extends MediaTest {
	/**
	 * Kept so that a test can send a configuration change to MainActivity itself.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private VideoListActivity tab;
	private XListView list;
	/**
	 * The tab's one player. It is moved into whichever row's play button is clicked.
	 */
	private Player player;

	/** The video tab, reached through MainActivity's tabs, showing its first channel. */
	private void openTab() {
		// The builder is kept in controller before launch takes it.
		main = launch(controller = Robolectric.buildActivity(MainActivity.class));
		tab = (VideoListActivity) tab(main, R.id.shuaxin);
		list = page(tab, R.id.viewPager, 0, 3);
		player = (Player) tab.findViewById(R.id.video_view);
	}

	private static String uri(Player player) {
		// What the player was last told to play, read from the VideoView's shadow.
		return shadowOf(player.videoView).getVideoURIString();
	}

	@Test
	public void videoTabPlaysInTheRowUntilThePageChanges() {
		openTab();
		assertArrayEquals(new String[] { "热点视频", "纪录片" }, titles(tab, 2));
		assertFalse(player.isPlaying());
		View row = list.getChildAt(1), button = row.findViewById(R.id.video_player_button), poster = row.findViewById(R.id.video_player_image);
		button.performClick();
		// The player now sits in the same parent as the row's button, so it plays inside the row.
		assertSame(button.getParent(), player.getParent());
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.INVISIBLE, poster.getVisibility());
		assertTrue(uri(player).endsWith("/video/201.mp4"));
		assertTrue(player.isPlaying());
		((ViewPager) tab.findViewById(R.id.viewPager)).setCurrentItem(1);
		assertFalse(player.isPlaying());
		assertEquals(View.GONE, player.getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.VISIBLE, poster.getVisibility());
		row.findViewById(R.id.news_title).performClick();
		started(VideoActivity.class, 201, 2, 2);
	}

	@Test
	public void playbackStopsWhenItsRowScrollsAway() {
		openTab();
		list.setSelection(3);
		// The list lays out after setSelection, so the test waits until rows have scrolled off the
		// top.
		waitFor("the third row", () -> list.getFirstVisiblePosition() > 0);
		// The child index is the adapter position minus the first visible position. For example,
		// with position 2 first, row 3 is child 1.
		list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.video_player_button).performClick();
		assertTrue(player.isPlaying());
		list.setSelection(0);
		waitFor("the top", () -> list.getFirstVisiblePosition() == 0);
		// Back at the top, the playing row has left the screen, which must stop the player.
		assertFalse(player.isPlaying());
	}

	@Test
	public void aPausedVideoStaysPausedWhenAnotherChannelIsChosen() {
		openTab();
		list.getChildAt(1).findViewById(R.id.video_player_button).performClick();
		// btn_play pauses the playing video.
		player.findViewById(R.id.btn_play).performClick();
		assertFalse(player.isPlaying());
		((ViewGroup) tab.findViewById(R.id.title_ll)).getChildAt(1).performClick();
		assertFalse(player.isPlaying());
	}

	@Test
	public void fullScreenByRotationAndBackAgain() {
		openTab();
		list.getChildAt(1).findViewById(R.id.video_player_button).performClick();
		player.findViewById(R.id.full_button).performClick();
		// The full-screen button asks the host MainActivity, not the tab, for landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		// turned as Android turns it: the change reaches MainActivity, not the tab's activity
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		View strip = tab.findViewById(R.id.titleHorizontalScrollView), bar = main.findViewById(R.id.main_tab_group);
		// In landscape both the channel strip and MainActivity's tab bar are hidden.
		assertEquals(View.GONE, strip.getVisibility());
		assertEquals(View.GONE, bar.getVisibility());
		// The tab consumes the back key, returns to portrait and shows both bars again.
		assertTrue(tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void offlineVideoTabShowsEachChannelsCachedPage() {
		openTab();
		// Loads the second channel's page of 2 rows, so that both channels have been fetched
		// before the server stops.
		page(tab, R.id.viewPager, 1, 2);
		settle();
		server.stop();
		// changes(list) gives a one-element counter that the wait below reads.
		int[] changes = changes(list);
		list.mFooterView.performClick();
		waitFor("page one from the cache", () -> changes[0] > 0);
		assertEquals("the next load-more asks for page two", 1, list.page_num);
		VideoListActivity offline = (VideoListActivity) tab(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.shuaxin);
		assertEquals("现场直击：两会开幕式", text(page(offline, R.id.viewPager, 0, 3).getChildAt(1), R.id.news_title));
		assertEquals("纪录片：长江之源", text(page(offline, R.id.viewPager, 1, 2).getChildAt(1), R.id.news_title));
		View play = open(VideoActivity.class, "news_id", 201, "type_id", 2, "news_type", 2).findViewById(R.id.video_play_button);
		play.performClick(); // before the video's data has come
		// The click comes before the video's data, so nothing starts and the button stays shown.
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	@Test
	public void pullingTheListDownRefreshesIt() {
		openTab();
		settle();
		holdRequests();
		// A pull from y 10 to 400, with its reply held back.
		drag(list, 100, 10, 100, 400);
		shadowOf(Looper.getMainLooper()).idle();
		drag(list, 100, 300, 100, 300); // a tap before the new page has come
		sendRequests();
		// Both the data and the laid-out rows must show the refreshed page of 3.
		waitFor("the refreshed page", () -> list.newsArr.size() == 3 && list.getChildCount() > 1);
	}

	@Test
	public void videoListErrorShowsTheServersMessage() {
		openTab();
		// No channel has type id 999, so the refresh gets an error reply and the toast must carry
		// the server's message.
		list.type_id = 999;
		tab.onRefresh(list);
		waitToast("栏目不存在");
	}

	@Test
	public void videoScreenPlaysAndListsRelatedNewsAndComments() {
		VideoActivity video = open(VideoActivity.class, "news_id", 201, "type_id", 2, "news_type", 2);
		// The title fills only once the video's data has come.
		waitFor("the video", () -> text(video, R.id.news_title).length() > 0);
		assertEquals("现场直击：两会开幕式", text(video, R.id.news_title));
		// Source, time and comment count joined by three spaces. The "2评" agrees with the two
		// comments awaited at the end.
		assertEquals("央视新闻   2024-03-05 10:00:00   2评", text(video, R.id.news_time));
		ImageView poster = (ImageView) video.findViewById(R.id.playerbg);
		waitFor("the poster", () -> poster.getDrawable() != null);
		View play = video.findViewById(R.id.video_play_button);
		play.performClick();
		// Play hides both the button and the poster.
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.GONE, poster.getVisibility());
		Player player = (Player) video.findViewById(R.id.videoplayer);
		assertTrue(uri(player).endsWith("/video/201.mp4"));
		assertTrue(player.isPlaying());
		player.videoView.pause(); // the video has come to its end
		// Fires the completion listener that the player set on its VideoView, as if the video had
		// ended.
		shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
		View button = player.findViewById(R.id.btn_play);
		// After completion, btn_play starts the video again, and a second click pauses it.
		button.performClick();
		assertTrue(player.isPlaying());
		button.performClick();
		assertFalse(player.isPlaying());

		ListView related = (ListView) video.findViewById(R.id.news_rel_list);
		assertEquals(2, related.getCount());
		// Item position 1 of the related list opens NewsActivity with news 101, type 1 and news
		// type 1.
		related.performItemClick(null, 1, 0);
		started(NewsActivity.class, 101, 1, 1);
		assertEquals(2, ((XListView) video.findViewById(R.id.news_hot_list)).newsArr.size());

		XListView comments = (XListView) video.findViewById(R.id.commentlist);
		waitFor("the comments", () -> comments.newsArr.size() == 2);
	}

	@Test
	public void fullScreenPlayerReturnsProgressAndPlaying() {
		// Starts the full-screen player directly, at 1500 ms into the video.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
				.putExtra("videoPath", "http://127.0.0.1/video/201.mp4").putExtra("progress", 1500);
		PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class, start).setup().get();
		Player player = (Player) screen.findViewById(R.id.matchplayer);
		assertEquals("http://127.0.0.1/video/201.mp4", uri(player));
		// Playback resumes at the progress passed in.
		assertEquals(1500, player.videoView.getCurrentPosition());
		assertTrue(player.isPlaying());
		player.findViewById(R.id.btn_play).performClick();
		player.findViewById(R.id.play_button).performClick(); // the video area, after a pause
		// A pause followed by a tap on the video area resumes at the same 1500 ms.
		assertEquals(1500, player.videoView.getCurrentPosition());
		assertTrue(player.isPlaying());
		player.findViewById(R.id.full_button).performClick();
		// In this screen the full-screen button leaves it with result code 10.
		assertTrue(screen.isFinishing());
		assertEquals(10, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		// The result carries the progress and the playing flag, and the player stops as the screen
		// closes.
		assertEquals(1500, result.getIntExtra("progress", -1));
		assertTrue(result.getBooleanExtra("isplaying", false));
		assertFalse(player.isPlaying());
	}
}
