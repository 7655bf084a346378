/*
 * Robolectric tests of the settings tab and the screens it opens. A login is set either straight
 * into DataApplication or through the login form against the test server. The tests check the
 * toasts shown, which activity each row starts, and the push and Wi-Fi switches kept in the "set"
 * preferences and sent to the server. They also check the user kept in "loginuser", the font size
 * stored from the seek bar, the text sent as feedback, and the about screen's name and version.
 */
package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarivel.annex.DataApplication;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.set.AboutActivity;
import com.drarivel.set.FeedbackActivity;
import com.drarivel.set.FontSizeActivity;
import com.drarivel.set.MyCommentActivity;
import com.drarivel.set.MyFavoritesActivity;
import com.drarivel.set.SetActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SetActivityTest extends AppTest {
	/**
	 * The application object whose login user, token, push flag, font size and version the tests
	 * read and set.
	 */
	private final DataApplication app = DataApplication.getApp();

	private Activity settings() {
		return tab(launch(), R.id.return_task_activity);
	}

	/**
	 * Clicks the view and returns the activity that the click started, as reported by next().
	 */
	private static Activity tap(Activity from, int view) {
		from.findViewById(view).performClick();
		return next(from);
	}

	private static String text(Activity activity, int view) {
		return ((TextView) activity.findViewById(view)).getText().toString();
	}

	/**
	 * Logs in without the form. The userface URL is built from server.url() by replacing
	 * "api.php?action=" with the image path, so the head image comes from the same server.
	 */
	private void logIn() throws Exception {
		app.setUser(new JSONObject().put("user_id", 1).put("username", "zhangsan")
				.put("userface", server.url().replace("api.php?action=", "img/face_zhangsan.png")));
	}

	@Test
	public void loggedOutOwnRowsOnlyWarnOthersOpen() {
		Activity set = settings();
		for (int row : new int[] { R.id.mycomment_button, R.id.feedback_button }) {
			// Cleared before each row so the assertion reads that row's own toast, not one left by
			// the row before.
			ShadowToast.reset();
			set.findViewById(row).performClick();
			assertEquals("您还没有登录！", ShadowToast.getTextOfLatestToast());
		}
		// Neither of the two rows needing a login started an activity.
		assertNull(shadowOf(set).getNextStartedActivity());
		assertTrue(tap(set, R.id.favorites_button) instanceof MyFavoritesActivity);
		assertTrue(tap(set, R.id.fontsize_button) instanceof FontSizeActivity);
		assertTrue(tap(set, R.id.about_button) instanceof AboutActivity);
	}

	@Test
	public void loggedInShowsHeadAndNameAndOpensOwnRows() throws Exception {
		logIn();
		Activity set = settings();
		assertEquals("zhangsan", text(set, R.id.user_name));
		ImageView head = (ImageView) set.findViewById(R.id.sethead);
		// Waits until the head image has been downloaded and set on the view at a width of 160.
		waitFor("the head image", () -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 160);
		assertTrue(tap(set, R.id.mycomment_button) instanceof MyCommentActivity);
		assertTrue(tap(set, R.id.feedback_button) instanceof FeedbackActivity);
	}

	@Test
	public void switchesAreStoredSentAndKept() {
		Activity set = settings();
		String token = app.getToken();
		// Opening settings sends the push switch to the server under this device's token, where
		// "1" means on.
		waitFor("push on", () -> "1".equals(server.tokens.get(token)));
		CheckBox push = (CheckBox) set.findViewById(R.id.push_cb);
		assertTrue(push.isChecked());
		// Unchecking push sends "0" for the same token.
		push.performClick();
		waitFor("push off", () -> "0".equals(server.tokens.get(token)));
		set.findViewById(R.id.wifi_cb).performClick();
		SharedPreferences sp = set.getSharedPreferences("set", 0);
		// The getBoolean defaults are the opposite of the expected values, so a key that was never
		// written fails the assertion.
		assertFalse(sp.getBoolean("ispush", true));
		assertFalse(app.getPush());
		assertTrue(sp.getBoolean("isdownloadInWifi", false));
		// A fresh SetActivity must show the switches read back from the stored preferences.
		Activity again = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.push_cb)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.wifi_cb)).isChecked());
	}

	@Test
	public void logInRefusesWrongPasswordStoresUserAndLogsOut() throws Exception {
		Activity set = settings();
		View form = set.findViewById(R.id.login_ll);
		// The send button is found as the third child of the login form, so this test depends on
		// the layout's child order.
		View send = ((ViewGroup) form).getChildAt(2);
		((EditText) set.findViewById(R.id.username)).setText("zhangsan");
		((EditText) set.findViewById(R.id.password)).setText("654321");
		send.performClick();
		waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login stores no user and keeps the form shown.
		assertNull(app.getLoginUser());
		assertEquals(View.VISIBLE, form.getVisibility());
		((EditText) set.findViewById(R.id.password)).setText("123456");
		send.performClick();
		waitFor("the user", () -> app.getLoginUser() != null);
		SharedPreferences sp = set.getSharedPreferences("loginuser", 0);
		// The user is stored as JSON under "info" in the "loginuser" preferences.
		assertEquals(1, new JSONObject(sp.getString("info", null)).getInt("user_id"));
		assertEquals("zhangsan", text(set, R.id.user_name));
		assertEquals(View.GONE, form.getVisibility());
		((ViewGroup) set.findViewById(R.id.user_ll)).getChildAt(2).performClick();
		assertNull(sp.getString("info", null));
		assertNull(app.getLoginUser());
		assertEquals(View.VISIBLE, form.getVisibility());
	}

	@Test
	public void logInWithoutNetworkSaysSo() {
		Activity set = settings();
		settle();
		// Points the client at port 1 on the local host, where the connection is expected to fail.
		// The line before it lets earlier requests finish first.
		TwitterRestClient.urlT = "http://127.0.0.1:1/api.php?action=";
		((ViewGroup) set.findViewById(R.id.login_ll)).getChildAt(2).performClick();
		waitFor("the failure", () -> "网络连接失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(app.getLoginUser());
	}

	@Test
	public void fontSizeFollowsSeekBarAndOpensAtStoredSize() {
		Activity font = tap(settings(), R.id.fontsize_button);
		SeekBar bar = (SeekBar) font.findViewById(R.id.font_seek_bar);
		for (int i = 0; i < 3; i++) {
			bar.setProgress(i);
			// Progress i maps to 14 + 4 * i, so the steps 0, 1 and 2 give 14, 18 and 22, stored in
			// "set" and in the app.
			assertEquals(14 + 4 * i, font.getSharedPreferences("set", 0).getInt("fontsize", 0));
			assertEquals(14 + 4 * i, app.getFontSize());
		}
		// Reopened with 22 stored, the seek bar must start at step 2.
		assertEquals(2, ((SeekBar) open(FontSizeActivity.class).findViewById(R.id.font_seek_bar)).getProgress());
	}

	@Test
	public void feedbackWarnsOnEmptyTextAndSendsText() throws Exception {
		logIn();
		Activity feedback = tap(settings(), R.id.feedback_button);
		EditText text = (EditText) feedback.findViewById(R.id.feedbackcontent);
		View send = ((ViewGroup) text.getParent()).getChildAt(2);
		// Text of a single space counts as empty and only shows the warning.
		text.setText(" ");
		send.performClick();
		assertEquals("请输入反馈意见!", ShadowToast.getTextOfLatestToast());
		// The "&" and "%" check that the text reaches server.feedback exactly as typed.
		text.setText("好用 & 100%");
		send.performClick();
		waitFor("the answer", () -> "感谢您的反馈！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("好用 & 100%"), server.feedback);
		// Only two toasts appear, the warning and the thanks.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		// The first child of the about screen's content root. Its child 0 holds the name and its
		// child 1 the version line.
		ViewGroup about = (ViewGroup) ((ViewGroup) tap(settings(), R.id.about_button).findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("新闻", ((TextView) about.getChildAt(0)).getText().toString());
		assertTrue(((TextView) about.getChildAt(1)).getText().toString().startsWith("版本 " + app.getVersion()));
	}
}
