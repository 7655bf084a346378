/*
 * Shows one picture set as a swipeable pager of photos with captions, plus a paged comment list,
 * both filled from JSON requests made through TwitterRestClient. onCreate starts the get_image
 * request, whose success handler fills newsList and calls initPhoto to build the PhotoViews and
 * pager. Comments load through loadNewsComment, driven by onRefresh, onLoadMore and reloadComment,
 * with page_num and newsArr kept on the XListView itself. onTouch is registered on both the scroll
 * view and the comment list and uses the view tag to decide whether a right swipe closes the
 * screen or returns from the comments.
 */
package com.drarivel.picture;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.DataApplication;
import com.drarivel.annex.NewsContentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;
import com.drarivel.news.CommentArrayAdapter;
import com.drarivel.newslistview.XListView;
import com.drarivel.picture.photoview.PhotoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureActivity extends NewsContentActivity implements XListView.IXListViewListener {

    private List<PhotoView> imageViews;
    private ViewPager viewPager;
    private TextView pictures_content;
    private String[] titles;

    private ArrayList newsList;

    private Handler mHandler;
    private XListView mListView;

    // 触摸点坐标
    float x_tmp1;
    float x_tmp2;
    float y_tmp1;
    float y_tmp2;

    // 滑动距离及坐标
    private float xDown, xMove;
    private static final int XSPEED_MIN = 200; // 移动最小速度
    private static final int XDISTANCE_MIN = 150; // 移动最小距离

    /**
     * A left swipe needs the finger to move more than 8 px left at over 200 px/s, with no minimum
     * distance. A right swipe also needs at least 150 px of raw movement. For example, a down at
     * x=300 followed by a move to x=250 at 400 px/s opens the comments.
     */
    public boolean onTouch(View v, final MotionEvent event) {

        // 创建速度追踪器并传入MotionEvent.
        createVelocityTracker(event);
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                // 记录触摸点坐标
                x_tmp1 = x;
                y_tmp1 = y;
                // 记录手指按下时的横坐标。
                xDown = event.getRawX();
                break;

            }
            case MotionEvent.ACTION_MOVE: {
                // 实时追踪手指的移动的坐标, 得到偏移量
                xMove = event.getRawX();
                int distanceX = (int) (xMove - xDown); // 获取手指移动的距离。
                int xSpeed = getScrollVelocity(); // 获取水平的滑动速度。
                x_tmp2 = x;
                y_tmp2 = y;

                if ((x_tmp1 != 0) && (y_tmp1 != 0)) {

                    // 往左滑, 假如触发条件, 那么出现评论的布局
                    if ((x_tmp1 - x_tmp2 > 8) && distanceX < 0 && xSpeed > XSPEED_MIN) {
                        showcommentrl(v);

                    }

                    // 往右滑, 点击新闻的内容的滚动视图滑就退出, 点击评论就退回新闻内容
                    else if (((x_tmp2 - x_tmp1 > 8) && distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN)) {

                        // The identity comparison matches because the tags were set in onCreate
                        // from the same interned string literals.
                        if (v.getTag() == "news_webView") {

                            finish();
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        } else if (v.getTag() == "commentlist") {

                            commentback(v);
                        }
                    }
                }
                break;

            }

            case MotionEvent.ACTION_UP: {

                recycleVelocityTracker();
                break;

            }
            default:
                break;
        }

        // The parent handler still receives every event, so the views keep their own scrolling.
        return super.onTouch(v, event);

    }

    // 创建速度追踪器
    private VelocityTracker mVelocityTracker;

    /**
     * Called on every event before the switch, so the tracker exists even when ACTION_UP recycles
     * it. The next gesture then starts a fresh tracker.
     */
    private void createVelocityTracker(MotionEvent event) {

        if (mVelocityTracker == null) {

            mVelocityTracker = VelocityTracker.obtain();

        }

        mVelocityTracker.addMovement(event);
    }

    // 回收VelocityTracker对象
    private void recycleVelocityTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    // 获取VelocityTracker当前的值
    private int getScrollVelocity() {
        // 1000 gives pixels per second, the unit that XSPEED_MIN is compared in. The absolute
        // value drops the direction, which the callers take from the distances instead.
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 预设页面为图片集页面
        setContentView(R.layout.picture);

        // 注册触屏处理事件

        ScrollView scrollView = (ScrollView) findViewById(R.id.sl1);
        // The tags are what onTouch reads to tell the news body from the comment list.
        scrollView.setTag("news_webView");
        scrollView.setOnTouchListener(this);
        XListView xl = (XListView) findViewById(R.id.commentlist);
        xl.setTag("commentlist");
        xl.setOnTouchListener(this);

        // 访问后台数据，获取文章数据
        mHandler = new Handler();
        pictures_content = (TextView) findViewById(R.id.pictures_content);
        newsList = new ArrayList();
        final PictureActivity activity = this;

        // The response's news_comment total fills both comment counters. initPhoto runs only after
        // newsList is filled, so the pager is built from the finished list. If news_images is
        // empty, initPhoto throws on titles[0], the catch below absorbs it, and no pager adapter
        // is set.
        TwitterRestClient.get("get_image&news_id=" + news_id + "&type_id=" + type_id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        try {
                            JSONObject result = response.getJSONObject("result");
                            JSONArray newsAr = result.getJSONArray("news_images");
                            for (int i = 0; i < newsAr.length(); i++) {
                                newsList.add(newsAr.get(i));
                            }

                            news_title = result.getString("news_title");

                            TextView news_title_comment = (TextView) activity.findViewById(R.id.news_title_comment);
                            news_title_comment.setText(result.getString("news_title"));
                            TextView news_time_comment = (TextView) activity.findViewById(R.id.news_time_comment);
                            news_time_comment.setText(result.getString("news_comment") + "评");

                            Button comment_count_button = (Button) activity.findViewById(R.id.comment_count_button);
                            comment_count_button.setText(result.getString("news_comment"));

                            ((TextView) PictureActivity.this.findViewById(R.id.pictures_title)).setText(news_title);

                            initPhoto();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // XListView相关设置
        mListView = (XListView) findViewById(R.id.commentlist);
        mListView.page_num = 1;
        mListView.page_size = 20;
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);

        // The adapter shares the list's own newsArr, so loadNewsComment only has to change that
        // list and call notifyDataSetChanged.
        CommentArrayAdapter mAdapter = new CommentArrayAdapter(this, R.layout.comment_item, mListView.newsArr);

        mListView.setAdapter(mAdapter);
        // Loads the first comment page. The Runnable is posted to the main looper, so it runs
        // after onCreate returns.
        onRefresh(mListView);

    }

    /**
     * This does not clear newsArr here, because a page-1 response clears it before adding.
     */
    public void reloadComment() {
        if (mListView != null) {
            mListView.page_num = 1;
            loadNewsComment(mListView);
        }
    }

    /**
     * 下拉刷新.
     */
    public void onRefresh(XListView mListView) {
        final XListView _mListView = mListView;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                _mListView.newsArr.clear();
                ((CommentArrayAdapter) ((HeaderViewListAdapter) _mListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                _mListView.page_num = 1;
                loadNewsComment(_mListView);
            }
        }, 0);
    }

    /**
     * 上拉加载.
     */
    public void onLoadMore(XListView mListView) {
        final XListView _mListView = mListView;
        // 加载数据，并更新控件使生效
        mHandler.postDelayed(new Runnable() {
            public void run() {

                // The page is advanced before the request. onFailure steps it back, so a failed
                // load retries the same page.
                _mListView.page_num++;

                loadNewsComment(_mListView);

            }
        }, 0);

    }

    /**
     * 加载评论.
     */
    void loadNewsComment(XListView mListView) {
        final XListView _mListView = mListView;
        final PictureActivity activity = this;

        // page_num and page_size come from the list and select the slice of comments. For example,
        // page 3 with size 20 asks for comments 41 to 60.
        TwitterRestClient.get("get_newscomment&news_id=" + news_id + "&type_id=" + type_id + "&page_size=" + mListView.page_size + "&page_num=" + mListView.page_num, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONArray result = response.getJSONArray("result");

                        Button comment_count_button = (Button) activity.findViewById(R.id.comment_count_button);
                        // Only a first page shorter than a full page holds every comment; otherwise
                        // the total that get_image gave stays.
                        if (_mListView.page_num == 1 && result.length() < _mListView.page_size) {
                            comment_count_button.setText(String.valueOf(result.length()));
                        }
                        if (result.length() > 0) {
                            JSONObject page = response.getJSONObject("page");
                            //当为第一页时,从新装载数据
                            if (page.getInt("page_num") == 1) {
                                // Keys off the page number the server echoes back, so both a
                                // refresh and reloadComment replace the old comments rather than
                                // appending to them.
                                _mListView.newsArr.clear();
                            }

                            ArrayList newsArr = new ArrayList();

                            for (int i = 0; i < result.length(); i++) {
                                newsArr.add(result.getJSONObject(i));
                            }

                            _mListView.newsArr.addAll(newsArr);
                            if (_mListView.newsArr.size() <= 4) {
                                // With four or fewer comments in total, pulling up to load more is
                                // turned off.
                                _mListView.setPullLoadEnable(false);
                            }

                            // 更新数据和UI
                            final CommentArrayAdapter adapter = (CommentArrayAdapter) ((HeaderViewListAdapter) _mListView.getAdapter()).getWrappedAdapter();
                            adapter.notifyDataSetChanged();
                            // 刷新结束
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            _mListView.setRefreshTime(formatter.format(new Date(System.currentTimeMillis())));
                        }
                    } else {
                        // The error text is read from the key "massage" as spelled.
                        Toast.makeText(activity, response.getString("massage"), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // These run after both a handled response and a caught exception, so the list's
                // loading indicators always stop.
                _mListView.stopLoadMore();
                _mListView.stopRefresh();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
                // A failed load-more gives its page back, so the next one asks for it again.
                if (_mListView.page_num > 1) {
                    _mListView.page_num--;
                }
                _mListView.stopLoadMore();
                _mListView.stopRefresh();
            }
        });
    }

    /**
     * Each page is a prebuilt PhotoView from imageViews, and instantiateItem returns the view
     * itself, so isViewFromObject can compare by identity. getCount uses newsList, which initPhoto
     * turns one-for-one into imageViews.
     */
    private class SamplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(imageViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(imageViews.get(position));
            return imageViews.get(position);
        }
    }

    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        private int oldPosition = 0;

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Updates the caption and the counter. For example, position 2 of 5 images shows "3/5".
         */
        public void onPageSelected(int position) {
            pictures_content.setText(titles[position]);
            oldPosition = position;
            pictures_content.setText(titles[oldPosition]);
            ((TextView) PictureActivity.this.findViewById(R.id.picNum)).setText(String.valueOf(position + 1) + "/" + newsList.size());
        }

    }

    /**
     * Each titles[i] and imageViews[i] come from the same newsList entry, so a page index also
     * indexes its caption. It throws JSONException if an entry lacks img_url or img_content.
     */
    private void initPhoto() throws JSONException {
        titles = new String[newsList.size()];
        ArrayList<String> urls = new ArrayList<String>();

        for (int i = 0; i < newsList.size(); i++) {
            JSONObject news = (JSONObject) newsList.get(i);
            final String news_url = news.getString("img_url");
            urls.add(news_url);
            titles[i] = news.getString("img_content");
        }

        viewPager = (ViewPager) findViewById(R.id.pictures_vp);
        imageViews = new ArrayList<PhotoView>();

        for (int i = 0; i < urls.size(); i++) {
            PhotoView imageView = new PhotoView(this);
            final String imageURL = urls.get(i);

            // The image cache loads each URL into its PhotoView, so the pages are built before the
            // images arrive.
            DataApplication.IMAGE_CACHE.get(imageURL, imageView);
            ((TextView) findViewById(R.id.picNum)).setText("1/" + newsList.size());
            imageViews.add(imageView);
        }

        pictures_content.setText(titles[0]);
        // The listener is attached before the adapter. Page 0's caption and the "1/n" counter are
        // set directly above, because selecting the first page does not go through onPageSelected.
        viewPager.setOnPageChangeListener(new MyPageChangeListener());
        viewPager.setAdapter(new SamplePagerAdapter());

    }
}
