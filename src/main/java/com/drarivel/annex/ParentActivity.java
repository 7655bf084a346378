/*
 * The common base of the detail and settings screens. onCreate caches the application as a
 * DataApplication, so subclasses reach login, settings and the database through dataApp once
 * super.onCreate has run. dip2px and sp2px convert sizes with rounding. dianzan sends a like for
 * the comment id held in the tapped button's tag and writes the returned count onto that button.
 */
package com.drarivel.annex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the detail and settings screens: holds the application, converts sizes and likes
 * comments.
 */
public class ParentActivity extends Activity {
	protected DataApplication dataApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast takes the app's Application to be a DataApplication; dataApp is null until this
		// runs.
		dataApp = (DataApplication) getApplication();
	}

	/** dp to px, rounded */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/** sp to px, rounded */
	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity also includes the user's font scale, so sp sizes follow the system
		// text-size setting.
		return (int) (spValue * fontScale + 0.5f);
	}

   /**
    * The button's tag holds the comment id. On success, the label shows the count returned by the
    * server.
    */
   public void  dianzan(View v) throws JSONException{
	    Log.e("",v.getTag().toString());
	    // Without a logged-in user, only a toast is shown.
	    if(dataApp.getLoginUser()==null){
	    	Toast.makeText(this, "您还没有登录！", Toast.LENGTH_LONG).show();
	    }else{
	    	final Button button=(Button) v;
	    	final Activity activity = this;
		    // Sends the comment id from the tag and the logged-in user's id as query parameters.
		    TwitterRestClient.get("modify_laud"+"&comment_id="+ v.getTag() +"&user_id="+dataApp.getLoginUser().getInt("user_id"), new JsonHttpResponseHandler() {
		        @Override
		        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        	try {
						if(response.getInt("status")==200){
							Toast.makeText(activity, "点赞成功！", Toast.LENGTH_LONG).show();
							// The label is rebuilt from result.comment_count, not counted up here.
							button.setText("赞  "+ response.getJSONObject("result").getInt("comment_count"));
						}else if(response.getString("message")!=null){
							Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		    });
	    }
   }
}
