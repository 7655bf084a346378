/*
 * Binds feed entries to list rows of four layouts: plain or video news, picture sets, subject
 * blocks holding a nested list, and a swipeable album of cover images with dot indicators.
 * getItemViewType picks the layout from the entry's runtime class and its "news_type" field.
 * getView inflates that layout for a fresh row and fills it from the JSON fields. Album rows keep
 * their pages, titles, dots and caption view in adapter fields, which the inner pager adapter and
 * page listener read when called, so they follow the album row bound most recently. Taps on
 * subject and album entries open the news through the hosting NewsListActivity.
 */
package com.drarivel.news;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivel.annex.DataApplication;
import com.drarivel.annex.ParentActivity;
import com.drarivel.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsArrayAdapter extends ArrayAdapter {
	public final static  int  NEWS_ITEM=0;
	public final static  int  PICTURE_ITEM=1;
	public final static  int  LIST_ITEM=2;
	public final static  int  XIANGCE_ITEM=3;
	Context _context=null;
	protected DataApplication dataApp;
	/**
	 * The context must be an Activity whose application is a DataApplication, whose image cache
	 * fills every picture; click handlers further require it to be a NewsListActivity.
	 */
	public NewsArrayAdapter(Context context, int textViewResourceId,ArrayList objects) {
		super(context, textViewResourceId, objects);
		
		_context=context;
		dataApp =  (DataApplication) ((Activity) _context).getApplication();
	}
	
	@Override
	 public int getViewTypeCount() {
	  return  4 ;
	 }
	@Override
	public int getItemViewType(int position) {
	   // Album entries are whole ArrayLists of news objects; every other entry is taken to be a
	   // JSONObject.
	   if(this.getItem(position).getClass() == ArrayList.class)return  XIANGCE_ITEM;
	 
	   JSONObject news=(JSONObject) this.getItem(position);
	   int news_type=-1;
	   try {
		   // Entries with no "news_type" key are subject blocks; types 1 and 2 are news rows and
		   // any other number is a picture set.
		   if(!news.has("news_type"))return LIST_ITEM;
		   news_type = news.getInt("news_type");
		   if(news_type==2	||		news_type==1	)return NEWS_ITEM;
	} catch (JSONException e) {
		e.printStackTrace();
		// Reached when "news_type" is not numeric; -1 matches no case in getView.
		return -1;
	}
	   
	   return PICTURE_ITEM;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	    //第一次加载	  
	    if (v == null) {
	    	 // The layout is inflated into a fresh RelativeLayout with attachToRoot true, so it
	    	 // becomes that wrapper's child and the later findViewById calls search beneath it.
	    	 v=new RelativeLayout(this.getContext());
	    	 String inflater = Context.LAYOUT_INFLATER_SERVICE;
	        LayoutInflater vi = (LayoutInflater)getContext()
	        		.getSystemService(inflater);

	        switch(this.getItemViewType(position)){
	        	case NEWS_ITEM:
	        		vi.inflate(R.layout.news_item, (RelativeLayout)v, true );
	        		break;
	        	case PICTURE_ITEM:
	        		vi.inflate(R.layout.picture_item, (RelativeLayout)v, true );
	        		break;
	        	case LIST_ITEM:
	        		vi.inflate(R.layout.subject_news_item, (RelativeLayout)v, true );
	        		break;
	        	case XIANGCE_ITEM:
	        		vi.inflate(R.layout.xiangce, (RelativeLayout)v, true );
	        		break;
	        }
	    }
	 
	    //填充数据
	    try {
			// Screen width in pixels drives both the description cut-off and the album height.
			int w_screen= _context.getResources().getDisplayMetrics().widthPixels; 
			switch(this.getItemViewType(position)){
				case NEWS_ITEM:{
					JSONObject news=(JSONObject) this.getItem(position);
					
					TextView news_title=(TextView)v.findViewById(R.id.news_title);
					news_title.setText(news.getString("news_title"));
	
					TextView comment_count=(TextView)v.findViewById(R.id.comment_count);
					comment_count.setText(news.getString("comment_count")+"评");
					
					// Number of characters held back from the two description lines; video rows
					// hold back 8 to make room for the video marker.
					int vl=3;
					if(news.getInt("news_type")==2){					
						(v.findViewById(R.id.video)).setVisibility(View.VISIBLE);
						(v.findViewById(R.id.video_text)).setVisibility(View.VISIBLE);
						vl=8;
					}else{
						(v.findViewById(R.id.video)).setVisibility(View.INVISIBLE);
						(v.findViewById(R.id.video_text)).setVisibility(View.INVISIBLE);
					}
	
					String news_desc=news.getString("news_desc");
					// Puts a space before each 年, 月 and 日 character in the description.
					news_desc=news_desc.replace("年", " 年").replace("月", " 月").replace("日", " 日");
					
					TextView tv=(TextView)v.findViewById(R.id.news_desc);
				
					// Characters per line is the width left after 105dp divided by 14dp per
					// character. If dip2px gives 315 and 42 on a 1080-pixel screen, (1080-315)/42
					// = 18, so a plain row keeps 18*2-3 = 33 characters and a video row 28.
					int line=(w_screen-ParentActivity.dip2px(_context, 105))/ParentActivity.dip2px(_context, 14);
					line=line*2-vl;
			        if(news_desc.length()>line)news_desc=news_desc.substring(0,line);
					tv.setText(news_desc);
				
					// getJSONArray throws when the key is missing, which drops to the catch below
					// with the row partly filled.
					JSONArray news_images=news.getJSONArray("news_images");
					if(news_images.length()>0){			
						ImageView news_face=(ImageView)v.findViewById(R.id.news_face);
						String URL = news_images.getString(0);
						dataApp.IMAGE_CACHE.get(URL, news_face);
					}
					break;
				}
				case PICTURE_ITEM:{
					JSONObject news=(JSONObject) this.getItem(position);
					
					TextView news_title=(TextView)v.findViewById(R.id.pictures_title);
					news_title.setText(news.getString("news_title"));
		
					TextView comment_count=(TextView)v.findViewById(R.id.pictures_comment_count);
					// Unlike news rows, the count is shown without a suffix.
					comment_count.setText(news.getString("comment_count"));
					
					TextView pictures_count=(TextView)v.findViewById(R.id.pictures_count);
					pictures_count.setText(news.getString("images_count"));
					
					JSONArray news_images=news.getJSONArray("news_images");
					// Up to the first three images fill the three slots in order; extra images are
					// ignored.
					if(news_images.length()>0){			
						ImageView news_face=(ImageView)v.findViewById(R.id.pictures_face1);
						String URL = news_images.getString(0);
						dataApp.IMAGE_CACHE.get(URL, news_face);
					}
					if(news_images.length()>1){			
						ImageView news_face=(ImageView)v.findViewById(R.id.pictures_face2);
						String URL = news_images.getString(1);
						dataApp.IMAGE_CACHE.get(URL, news_face);
					}
					if(news_images.length()>2){			
						ImageView news_face=(ImageView)v.findViewById(R.id.pictures_face3);
						String URL = news_images.getString(2);
						dataApp.IMAGE_CACHE.get(URL, news_face);
					}
					
					break;
				}
				case LIST_ITEM:{
					JSONObject news=(JSONObject) this.getItem(position);
					
					TextView title=(TextView)v.findViewById(R.id.subject_title);	
					title.setText(news.getString("subject_title"));
					
					final ListView mListView=(ListView)v.findViewById(R.id.subject_list);
					
					JSONArray subject_news=news.getJSONArray("subject_news");
					
					ArrayList<JSONObject> subnews= new ArrayList<JSONObject>();

					   for (int i=0; i<subject_news.length();i++)
						   subnews.add(subject_news.getJSONObject(i));

					   // The nested list reuses this adapter, so each sub-entry is typed again by
					   // its own "news_type".
					   NewsArrayAdapter  mAdapter = new	NewsArrayAdapter(_context,R.layout.news_item,subnews);
					   mListView.setAdapter(mAdapter);
					   mListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
						      @Override
						public void onItemClick(
						          AdapterView<?> parent, View view, int position, long id) {
						    	  try {
									// Reads the clicked entry from the inner list's own adapter,
									// not from this adapter's items.
									JSONObject obj = (JSONObject) ((ListView)parent).getAdapter().getItem(position);
									((NewsListActivity)_context).openNews(obj.getInt("news_id"),obj.getInt("news_type"));
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
						      }

						  }); 
					   
					break;
				}
				case XIANGCE_ITEM:{
					newsList= (ArrayList) this.getItem(position);
					//新闻标题
					titles = new String[newsList.size()]; 
					//图片地址
					ArrayList<String> urls= new ArrayList<String>();
					// the news of each picture: only news with images get a page
					ArrayList<JSONObject> urlNews= new ArrayList<JSONObject>();
					
					   for (int i=0; i<newsList.size();i++){
						   JSONObject news=(JSONObject) newsList.get(i);
						   JSONArray news_images=news.getJSONArray("news_images");
						   
						   if(news_images.length()>0){
								// Written at urls.size() before the add, so title, URL and news
								// share one page index.
								titles[urls.size()] = news.getString("news_title");
								String URL = news_images.getString(0);	
								urls.add(URL);
								urlNews.add(news);
							}
						  
					   }
					imageViews= new ArrayList<ImageView>();
					
					   // urls, urlNews and titles share the page index.
					   for (int i=0; i<urls.size();i++){
						   JSONObject news=urlNews.get(i);
						   ImageView imageView = new ImageView(_context);
						    imageView.setTag(news);
						    imageView.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									JSONObject news;
									try {
										// The tag holds the news JSONObject; its toString JSON
										// text is parsed back into a copy to read the id and type.
										news = new JSONObject(v.getTag().toString());
										((NewsListActivity) _context).openNews(news.getInt("news_id"),news.getInt("news_type"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
							});
							// A keyed tag is stored apart from the plain tag, so the news object
							// set above is kept.
							imageView.setTag(R.id.listimg, "listimg");				
							dataApp.IMAGE_CACHE.get(urls.get(i), imageView);
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageViews.add(imageView);
						  
					   }
					
					 LinearLayout dotll = (LinearLayout)v.findViewById(R.id.dotll);
					 dotll.removeAllViews();   
					 dots = new ArrayList<View>();
					
					 // Sizes here are raw pixels: 12-pixel dots with 12-pixel gaps on each side.
					 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
					 params.setMargins(12, 0, 12, 0);
					// The first dot starts focused to match page 0, and is added even when no
					// entry has an image.
					View dot = new View(_context,null,R.style.dot_style);    
					dot.setLayoutParams(params);    
					
					dot.setBackgroundResource(R.drawable.dot_focused);    
					dots.add(dot);  
					dotll.addView(dot); 
					for(int i=1;i<urls.size();i++){
						View dot1 = new View(_context,null,R.style.dot_style); 
						dot1.setLayoutParams(params);   
						dots.add(dot1);
						dot1.setBackgroundResource(R.drawable.dot_normal);    
						dotll.addView(dot1); 	
					}
					   tv_title=(TextView)v.findViewById(R.id.tv_title);
					   if(titles.length>0) tv_title.setText(titles[0]);

					   viewPager = (ViewPager)v.findViewById(R.id.vp);   
					   ViewGroup.LayoutParams vpparams = viewPager.getLayoutParams();
					   // Keeps a 16:9 pager with integer division: 1080/16 = 67, times 9 gives 603
					   // pixels.
					   vpparams.height=w_screen/16*9;
					   viewPager.setLayoutParams(vpparams);
					    //设置适配器，为ViewPager提供图片
					   viewPager.setAdapter(new MyAdapter());   
					    //设置Item切换的监听器
					   viewPager.setOnPageChangeListener(new MyPageChangeListener());
					   
					break;
				}
			}
		} catch (JSONException e1) {
		
			// The view is still returned, with whatever fields were set before the failure.
			e1.printStackTrace();
		}

	    return v;
	}
	
	 /**
	  * Serves the ImageViews built by the last album bind as pager pages, adding and removing them
	  * from the pager directly.
	  */
	 private class MyAdapter extends PagerAdapter {  
		   
		    @Override   
		    public int getCount() {
		        // instantiateItem indexes imageViews, one a news with images.
		        return imageViews.size();   
		    }   
		  
		    @Override   
		    public boolean isViewFromObject(View arg0, Object arg1) {   
		        // instantiateItem returns the page view itself as its key, so identity is enough.
		        return arg0==arg1;   
		    }    
		   
		    @Override   
		    public Object instantiateItem(View container, int position) {   
		        ((ViewPager)container).addView(imageViews.get(position));    
		        return imageViews.get(position);   
		    }   
		   
		    @Override   
		    public void destroyItem(View container, int position, Object object) {   
		        ((ViewPager)container).removeView((View)object);   
		    }   
		  
		   
		   
		    @Override   
		 public Parcelable saveState() {   
		        // No pager state is saved, so restoreState has nothing to read back.
		        return null;   
		    }   
		   
		    @Override   
		 public void restoreState(Parcelable arg0, ClassLoader arg1) {   
		     
		    }   
		  
		    @Override   
		    public void startUpdate(View container) {   
		       
		    }   
		  
		    @Override   
		    public void finishUpdate(View container) {   
		        
		    }   
		  
		}   
		  
		private  class MyPageChangeListener implements ViewPager.OnPageChangeListener {   
		   
		    /**
		     * Index of the dot currently shown as focused, so only that one is reset on the next
		     * selection.
		     */
		    private int oldPosition = 0;   
		   
		    @Override   
		    public void onPageScrollStateChanged(int position) {   
		        
		    }   
		   
		    @Override   
		    public void onPageScrolled(int position, float positionOffset,   
		             int positionOffsetPixels) {   
		                
		    }   
		    @Override   
		    public void onPageSelected(int position) {   
		    	// Guards the title lookup; the dot lookups below assume the page index is within
		    	// dots.
		    	if(titles.length>position) tv_title.setText(titles[position]);
		        dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);   
		        dots.get(position).setBackgroundResource(R.drawable.dot_focused);    
		        oldPosition = position;   
		    }   
		  
		}   


		 /**
		  * These fields are overwritten each time an album row is bound and are shared by
		  * MyAdapter and MyPageChangeListener.
		  */
		 private ViewPager viewPager; //顶部图片
		 private ArrayList newsList;
		 	private String[]  titles;
			private List<ImageView> imageViews;
			private List<View> dots;
			private TextView  tv_title;

	
}
