package com.drarivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.drarivel.app.R;
import com.drarivel.news.MainActivity;
import com.drarivel.news.NewsListActivity;
import com.drarivel.picture.PictureListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void firstLaunchShowsIntroductionThenServerImagesThenTabs() {
		MainActivity main = launch();
		ViewPager pager = (ViewPager) main.findViewById(R.id.map_vp);
		assertEquals(5, pager.getAdapter().getCount());
		waitFor("news tab", () -> main.getCurrentActivity() instanceof NewsListActivity);
		assertTrue(tab(main, R.id.handling_task_activity) instanceof PictureListActivity);
	}
}
