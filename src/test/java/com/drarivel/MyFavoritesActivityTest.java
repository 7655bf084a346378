/*
 * Tests the favorites screen from the settings tab, filling it by writing entries straight into
 * the "favorites" shared preferences before launch. A tap on a row must open the screen matching
 * the entry's type. In edit mode, buttons select all, cancel, invert and delete, and deletions
 * must also leave the preferences. A long list must load in pages through the footer.
 */
package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarivel.annex.DataApplication;
import com.drarivel.app.R;
import com.drarivel.news.NewsActivity;
import com.drarivel.newslistview.XListView;
import com.drarivel.picture.PictureActivity;
import com.drarivel.video.VideoActivity;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;

public class MyFavoritesActivityTest extends AppTest {
	/**
	 * Each entry holds a news id, news type, type id and title, and the screen a tap on it must
	 * open.
	 */
	private static final Object[][] NEWS = { { 101, 1, 1, "全国两会今日开幕", NewsActivity.class },
			{ 201, 2, 21, "现场直击：两会开幕式", VideoActivity.class }, { 301, 3, 11, "图集：两会现场瞬间", PictureActivity.class } };
	private final SharedPreferences favorites = DataApplication.getApp().getSharedPreferences("favorites", 0);
	private Activity screen;
	private XListView list;

	private void save(Object id, Object type, Object typeId, Object title) throws Exception {
		// The key joins type id and news id, so the first entry is stored as "1_101". The value is
		// a JSON object with those fields and a date.
		favorites.edit().putString(typeId + "_" + id, new JSONObject().put("news_id", id).put("news_type", type)
				.put("type_id", typeId).put("news_title", title).put("date", "2024-03-05").toString()).commit();
	}

	private void openFavorites() throws Exception {
		for (Object[] n : NEWS) {
			save(n[0], n[1], n[2], n[3]);
		}
		Activity set = tab(launch(), R.id.return_task_activity);
		set.findViewById(R.id.favorites_button).performClick();
		screen = next(set);
		list = (XListView) screen.findViewById(R.id.favorites_listview);
	}

	private String title(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.news_title)).getText().toString();
	}

	private void tap(int row) {
		list.performItemClick(list.getChildAt(row), row, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(int button) {
		screen.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row's check box: - hidden, + checked, o unchecked. */
	private String marks() {
		String marks = "";
		// Child 0 is the header and the last child is the footer, so only the rows in between get
		// a mark.
		for (int row = 1; row < list.getChildCount() - 1; row++) {
			CheckBox box = (CheckBox) list.getChildAt(row).findViewById(R.id.item_cb);
			// For example, "+o+" means rows 1 and 3 are checked and row 2 is not.
			marks += box.getVisibility() != View.VISIBLE ? "-" : box.isChecked() ? "+" : "o";
		}
		return marks;
	}

	@Test
	public void listsFavoritesAndOpensThemByType() throws Exception {
		openFavorites();
		// Three favorites plus the header and footer give 5.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(5, list.getChildCount());
		Set<String> opened = new TreeSet<>();
		Set<String> expected = new TreeSet<>();
		for (int row = 1; row <= 3; row++) {
			tap(row);
			Intent intent = shadowOf(screen).getNextStartedActivity();
			// Row order need not follow NEWS order. Both sides go into sorted sets, so only the
			// pairing of title, screen and id is compared.
			opened.add(title(row) + intent.getComponent().getClassName() + intent.getIntExtra("news_id", 0));
			expected.add(NEWS[row - 1][3] + ((Class<?>) NEWS[row - 1][4]).getName() + NEWS[row - 1][0]);
		}
		assertEquals(expected, opened);
	}

	@Test
	public void editSelectsInvertsCancelsAndDeletes() throws Exception {
		openFavorites();
		// Outside edit mode every check box is hidden.
		assertEquals("---", marks());
		press(R.id.bt_edit);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.editll).getVisibility());
		press(R.id.bt_selectall);
		assertEquals("+++", marks());
		press(R.id.bt_cancelselectall);
		assertEquals("ooo", marks());
		tap(1);
		assertEquals("+oo", marks());
		// bt_deselectall inverts the selection: "+oo" becomes "o++".
		press(R.id.bt_deselectall);
		assertEquals("o++", marks());
		String kept = title(1);
		// The two checked entries are removed from the preferences as well, leaving one key; the
		// unchecked row remains with its title.
		press(R.id.bt_confirmdelete);
		assertEquals(1, favorites.getAll().size());
		assertEquals("o", marks());
		assertEquals(kept, title(1));
		// Pressing edit again leaves edit mode, hides the boxes and puts the button bar back to
		// GONE.
		press(R.id.bt_edit);
		assertEquals("-", marks());
		assertEquals(View.GONE, screen.findViewById(R.id.editll).getVisibility());
	}

	@Test
	public void manyFavoritesLoadInPages() throws Exception {
		for (int i = 0; i < 22; i++) {
			// These 22 entries plus the 3 that openFavorites writes make 25 favorites.
			save(1000 + i, 1, 1, "t" + i);
		}
		openFavorites();
		// The first page shows 20 of the 25, plus header and footer, giving 22.
		assertEquals(22, list.getCount());
		int[] changes = changes(list);
		list.mFooterView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The footer adds the last 5 rows: 25 + 2 = 27.
		assertEquals(27, list.getCount());
		assertTrue("the list is told of its new rows", changes[0] > 0);
	}
}
