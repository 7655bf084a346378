/*
 * Lets the logged-in user send a text feedback message to the server and shows the server's reply
 * message as a toast. finishfeedback runs when the submit view is tapped. It hides the soft
 * keyboard, checks the input and fires a GET through TwitterRestClient. It clears the field
 * without waiting for the reply.
 */
package com.drarivel.set;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
	}
	/**
	 * Receives the tapped view only to satisfy the click-handler signature. It throws
	 * JSONException if the login user object has no user_id.
	 */
	public void finishfeedback(View v) throws JSONException{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		final EditText et = (EditText) findViewById(R.id.feedbackcontent);
		// Input that is empty or only whitespace shows a prompt and sends nothing.
		if(et.getText()!=null&&et.getText().toString().trim().equals("")){
			Toast.makeText(this, "请输入反馈意见!", Toast.LENGTH_LONG).show();
		}else{
			 final Activity activity = this;
			 // The feedback text goes through Uri.encode so spaces, ampersands and non-ASCII
			 // characters don't break the query string.
			 TwitterRestClient.get("feed_back"+"&user_id="+dataApp.getLoginUser().getString("user_id")+"&feed_content="+ Uri.encode(et.getText().toString()), new JsonHttpResponseHandler() {
			        @Override
			        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			        	try {
							Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
			        }
			 });
			 // The field is cleared as soon as the request is queued, before any reply arrives.
			 et.setText("");
		}
	}
}
