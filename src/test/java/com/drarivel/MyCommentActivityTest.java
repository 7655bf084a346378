/*
 * Tests the "my comments" screen reached from the settings tab. Rows show their text, can be
 * liked, and open their news by type. A horizontal slide opens one row at a time to reveal its
 * delete holder, and more than a page of comments loads in pages. openMyComments logs in user 1
 * before launch, and every row helper skips the list's header child. The h1400dp qualifier gives a
 * tall screen for the rows these tests reach through getChildAt.
 */
package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drarivel.annex.CommentListView;
import com.drarivel.annex.DataApplication;
import com.drarivel.app.R;
import com.drarivel.news.NewsActivity;
import com.drarivel.picture.PictureActivity;
import com.drarivel.set.MyCommentActivity;
import com.drarivel.video.VideoActivity;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1400dp")
public class MyCommentActivityTest extends AppTest {
	private Activity mine;
	private CommentListView list;

	private void openMyComments(int rows) throws Exception {
		// The user has to be set before the tab host starts, so the screen asks for user 1's
		// comments.
		DataApplication.getApp().setUser(new JSONObject().put("user_id", 1).put("username", "zhangsan").put("userface", "x"));
		Activity set = tab(launch(), R.id.return_task_activity);
		set.findViewById(R.id.mycomment_button).performClick();
		mine = next(set);
		list = (CommentListView) mine.findViewById(R.id.mycommentlist);
		// The count is rows + 2 because the list holds a header and a footer besides the comments.
		waitFor("my comments", () -> list.getCount() == rows + 2);
	}

	private View row(int i) {
		// Child 0 is the header, so comment row i is child i + 1.
		return list.getChildAt(i + 1);
	}

	private String text(int i, int view) {
		return ((TextView) row(i).findViewById(view)).getText().toString();
	}

	/** A finger on row i's view, moved left by this much (0: a tap). */
	private void slide(int i, int from, int by) {
		View content = row(i).findViewById(from);
		// y is the middle of the given view in list coordinates: the row's top, plus the view's
		// top inside the row, plus half its height. The drag then runs from x 300 to 300 - by, and
		// by 0 gives a tap.
		float y = row(i).getTop() + content.getTop() + content.getHeight() / 2f;
		drag(list, 300, y, 300 - by, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsLikesAndOpensNewsByType() throws Exception {
		openMyComments(5);
		assertEquals("报告很实在。", text(0, R.id.comment_count));
		assertEquals("zhangsan", text(0, R.id.comment_title));
		row(0).findViewById(R.id.dianzan_button).performClick();
		// The like count shown on the button must change to end in " 4".
		waitFor("the like", () -> text(0, R.id.dianzan_button).endsWith(" 4"));
		Class<?>[] screens = { NewsActivity.class, VideoActivity.class, PictureActivity.class };
		// Rows 2, 3 and 4 hold comments on a news item, a video and a picture set. Their title
		// buttons must open the matching screen with news ids 101, 201 and 301.
		for (int i = 2; i < 5; i++) {
			row(i).findViewById(R.id.newstitlebutton).performClick();
			Intent intent = shadowOf(mine).getNextStartedActivity();
			assertEquals(screens[i - 2].getName(), intent.getComponent().getClassName());
			assertEquals(new int[] { 101, 201, 301 }[i - 2], intent.getIntExtra("news_id", 0));
		}
	}

	@Test
	public void slideOpensOneRowAndHolderDeletes() throws Exception {
		openMyComments(5);
		View holder = row(1).findViewById(R.id.holder);
		slide(1, R.id.comment_count, 50);
		// A 50 px slide springs back to 0, while a 200 px slide opens the row by exactly the
		// holder's width.
		assertEquals(0, row(1).getScrollX());
		slide(1, R.id.comment_count, 200);
		assertEquals(holder.getWidth(), row(1).getScrollX());
		// from the news title button the row opens too, and no news does; a tap there opens it
		slide(2, R.id.newstitlebutton, 200);
		// Opening row 2 closes row 1, so at most one row is open at a time, and the slide starts
		// no activity.
		assertEquals(0, row(1).getScrollX());
		assertEquals(holder.getWidth(), row(2).getScrollX());
		assertNull(shadowOf(mine).getNextStartedActivity());
		slide(3, R.id.newstitlebutton, 0);
		assertEquals(VideoActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		slide(0, R.id.comment_count, 200);
		assertEquals(0, row(2).getScrollX());
		assertEquals(holder.getWidth(), row(0).getScrollX());
		// Tapping the open holder deletes the comment. The child count drops to 6 (header, four
		// rows, footer), and the next comment moves up to row 0.
		row(0).findViewById(R.id.holder).performClick();
		waitFor("the deletion", () -> list.getChildCount() == 6);
		assertEquals("沙发。", text(0, R.id.comment_count));
		// A freshly opened screen also counts 6, so the deletion reached the server.
		list = (CommentListView) open(MyCommentActivity.class).findViewById(R.id.mycommentlist);
		waitFor("my comments again", () -> list.getCount() == 6);
	}

	@Test
	public void moreThanAPageLoadsTheNextPage() throws Exception {
		for (int i = 0; i < 16; i++) {
			// These 16 added comments plus the 5 the other tests start with make 21, one more than
			// the 20 rows the first page shows.
			new URL(server.url() + "add_comment&news_id=102&type_id=1&user_id=1&comment_content=c" + i).openStream().close();
		}
		openMyComments(20);
		// Pulling down reloads the first page: 20 rows plus header and footer make 22.
		PictureTest.pullAndScroll(list, 250, 150);
		waitFor("the reload", () -> list.getCount() == 22);
		list.mFooterView.performClick();
		// The footer loads the one remaining comment: 21 rows plus 2.
		waitFor("the second page", () -> list.getCount() == 23);
		settle();
		server.stop();
		list.mFooterView.performClick();
		waitFor("the failure", () -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
		// The failed load leaves page_num at 2, so the next try asks for the same page.
		assertEquals(2, list.page_num);
	}
}
