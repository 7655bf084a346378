/*
 * Tests the single-news screen against the test server. read opens news 101 and waits until the
 * related news show and the comments have loaded. The tests then check the text, the wifi-only
 * image rule, the comment panel with its paging, posting and liking, saving to favorites, and
 * opening an article image full screen. network swaps the active network that Robolectric reports,
 * and article returns the HTML last handed to the WebView.
 */
package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivel.annex.DataApplication;
import com.drarivel.annex.ShowWebImageActivity;
import com.drarivel.app.R;
import com.drarivel.news.NewsActivity;
import com.drarivel.newslistview.XListView;
import com.drarivel.set.MyFavoritesActivity;
import com.drarivel.video.VideoActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class NewsDetailTest extends AppTest {

	static NewsActivity read(int newsId) {
		// The extras come in name/value pairs: news_id, then type_id 1 and news_type 1.
		NewsActivity news = open(NewsActivity.class, "news_id", newsId, "type_id", 1, "news_type", 1);
		// The related news and the comments come from separate requests, so both are awaited.
		waitFor("the news", () -> news.findViewById(R.id.news_rel_lab).getVisibility() == View.VISIBLE
				&& ((XListView) news.findViewById(R.id.commentlist)).newsArr.size() > 0);
		return news;
	}

	static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is reported as connected with the given type, such as TYPE_MOBILE or
		// TYPE_WIFI.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static String article(NewsActivity news) {
		// The article goes in through loadDataWithBaseURL, so its HTML is read from that call
		// rather than from a URL.
		return shadowOf((WebView) news.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aNewsShowsItsTextRelatedNewsAndHotComments() {
		NewsActivity news = read(101);
		assertEquals("全国两会今日开幕", ((TextView) news.findViewById(R.id.news_title)).getText());
		// The time line must begin with the source, three spaces and the timestamp.
		assertTrue(((TextView) news.findViewById(R.id.news_time)).getText().toString().startsWith("新华社   2024-03-05 09:00:00"));
		assertTrue(article(news).contains("font-size:18px"));
		assertEquals(3, ((XListView) news.findViewById(R.id.news_hot_list)).newsArr.size());

		ListView related = (ListView) news.findViewById(R.id.news_rel_list);
		assertEquals(3, related.getCount());
		// The row view is built from the adapter for the click. Item 1 is a video, so it must open
		// VideoActivity with news id 201 and news type 2.
		related.performItemClick(related.getAdapter().getView(1, null, related), 1, 0);
		Intent opened = shadowOf(news).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(201, opened.getIntExtra("news_id", 0));
		assertEquals(2, opened.getIntExtra("news_type", 0));
	}

	@Test
	public void wifiOnlyDropsArticleImagesOffWifi() {
		DataApplication.getApp().setDownloadInWifi(true);
		network(ConnectivityManager.TYPE_MOBILE);
		// Each read opens a new activity, so the wifi-only rule is applied at load. On mobile the
		// HTML has no " src=", but on wifi it does.
		assertFalse(article(read(101)).contains(" src="));
		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(article(read(101)).contains(" src="));
	}

	@Test
	public void theCommentPanelOpensAndClosesByButtonAndSwipeAndPages() {
		NewsActivity news = read(101);
		View content = news.findViewById(R.id.sl1);
		View panel = news.findViewById(R.id.commentrl);
		news.findViewById(R.id.comment_count_button).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, content.getVisibility());
		// A rightward drag on the comment list closes the panel, and a leftward drag on the
		// article opens it again.
		drag(news.findViewById(R.id.commentlist), 50, 100, 300, 100);
		assertEquals(View.GONE, panel.getVisibility());
		drag(news.findViewById(R.id.webView), 300, 100, 50, 100);
		assertEquals(View.VISIBLE, panel.getVisibility());

		XListView comments = (XListView) news.findViewById(R.id.commentlist);
		// Cutting page_size to 5 before the refresh splits the six comments into a page of 5 and a
		// page of 1.
		comments.page_size = 5;
		news.onRefresh(comments);
		waitFor("the first page", () -> comments.newsArr.size() == 5);
		comments.mFooterView.performClick();
		waitFor("the second page", () -> comments.newsArr.size() == 6);
		// After the second page, the count button shows the total of 6.
		assertEquals("6", ((Button) news.findViewById(R.id.comment_count_button)).getText());
		PictureTest.pullAndScroll(comments, 250, 150);
		// A pull-down reload drops back to the first page of 5.
		waitFor("the reload", () -> comments.newsArr.size() == 5);
		settle();
		server.stop();
		comments.mFooterView.performClick();
		waitFor("the failure", () -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
		// page_num is still 1, so the failed load did not move on and the next try asks for page 2
		// again.
		assertEquals(1, comments.page_num);
	}

	@Test
	public void aLoggedInUserPostsAndLikesComments() throws Exception {
		NewsActivity news = read(101);
		EditText edit = (EditText) news.findViewById(R.id.comment_edit);
		edit.setText("说得好");
		news.findViewById(R.id.send_button).performClick();
		// Without a logged-in user, sending is refused before the text is even checked.
		assertEquals("您还没有登录！", ShadowToast.getTextOfLatestToast());

		DataApplication.getApp().setUser(new JSONObject("{\"user_id\":2,\"username\":\"lisi\",\"userface\":\"x\"}"));
		edit.setText(" ");
		news.findViewById(R.id.send_button).performClick();
		// A comment made only of blanks is refused with its own toast.
		assertEquals("请输入评论内容!", ShadowToast.getTextOfLatestToast());
		edit.setText("说得好");
		news.findViewById(R.id.send_button).performClick();
		XListView comments = (XListView) news.findViewById(R.id.commentlist);
		// The posted comment goes to the front of newsArr, taking it to 7.
		waitFor("the new comment", () -> comments.newsArr.size() == 7);
		assertEquals("说得好", ((JSONObject) comments.newsArr.get(0)).getString("comment_content"));

		View row = comments.getAdapter().getView(2, null, comments);
		Button like = (Button) row.findViewById(R.id.dianzan_button);
		// The exact strings differ: the like text changes from "赞 12" to "赞  13", with two spaces
		// after the click.
		assertEquals("赞 12", like.getText());
		like.performClick();
		waitFor("the like", () -> like.getText().equals("赞  13"));
	}

	@Test
	public void aSavedNewsIsInMyFavorites() {
		NewsActivity news = read(101);
		news.findViewById(R.id.favorite_button).performClick();
		// The favorite button stores news 101, so the favorites screen opened next lists it in row
		// 1, and tapping that row opens id 101.
		MyFavoritesActivity favorites = open(MyFavoritesActivity.class);
		XListView list = (XListView) favorites.findViewById(R.id.favorites_listview);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("全国两会今日开幕", ((TextView) list.getChildAt(1).findViewById(R.id.news_title)).getText());
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(101, shadowOf(favorites).getNextStartedActivity().getIntExtra("news_id", 0));
	}

	@Test
	public void aTappedArticleImageOpensFullScreenUntilTapped() throws Exception {
		NewsActivity news = read(101);
		WebView webView = (WebView) news.findViewById(R.id.webView);
		// Robolectric's WebView loads no page, so onPageFinished is called by hand. The app must
		// then load a script URL that routes image clicks to imagelistner.openImage.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("imagelistner.openImage(this.src)"));

		// The image URL is built from the server's API base by swapping the query part for an
		// image path.
		String image = server.url().replace("api.php?action=", "img/n101_1.png");
		Object imagelistner = shadowOf(webView).getJavascriptInterface("imagelistner");
		// The JavaScript interface is called by reflection, as a page script would call it, with
		// the image URL.
		imagelistner.getClass().getMethod("openImage", String.class).invoke(imagelistner, image);
		ShowWebImageActivity shown = (ShowWebImageActivity) next(news);
		assertEquals(image, shown.getIntent().getStringExtra("image"));
		View picture = shown.findViewById(R.id.show_webimage_imageview);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point form a tap; after 500 ms of looper time the
		// image screen must be finishing.
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown.isFinishing());
	}
}
