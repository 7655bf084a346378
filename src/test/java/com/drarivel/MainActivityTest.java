package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.drarivel.app.R;
import com.drarivel.news.MainActivity;
import com.drarivel.news.NewsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void firstLaunchShowsIntroductionThenServerImagesThenTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.map_vp);
		waitFor("start pages", () -> pager.getAdapter() != null);
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		waitFor("news tab", () -> main.getCurrentActivity() instanceof NewsListActivity);
		assertTrue(main.getCurrentActivity() instanceof NewsListActivity);
	}
}
