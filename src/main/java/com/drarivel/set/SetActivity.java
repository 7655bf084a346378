/*
 * Runs the settings screen: onCreate sets the two switches from dataApp and saves each change both
 * to dataApp and to the "set" preferences, then showUser picks between the user panel and the
 * login form. login posts the entered name and password. On success it stores the returned user
 * JSON in the "loginuser" preferences and in dataApp before redrawing, and logout removes both.
 * The row handlers open their screens, with my comments and feedback refused until someone is
 * logged in.
 */
package com.drarivel.set;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarivel.annex.DataApplication;
import com.drarivel.annex.ParentActivity;
import com.drarivel.annex.TwitterRestClient;
import com.drarivel.app.R;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面: the logged-in user or the login form, the push and Wi-Fi-only switches and the rows
 * that open my comments, feedback, favorites, font size and about.
 */
public class SetActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		final SharedPreferences sp = getSharedPreferences("set", MODE_PRIVATE);

		CheckBox push_cb = (CheckBox) findViewById(R.id.push_cb);
		push_cb.setChecked(dataApp.getPush());
		push_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dataApp.setPush(isChecked);
				// commit writes synchronously, so the setting is on disk before the request below.
				sp.edit().putBoolean("ispush", isChecked).commit();
				// the token goes to the server as MainActivity sends it, with the new setting
				if (dataApp.getToken() != null && !dataApp.getToken().equals("")) {
					// This is sent only when a token is known; with none, only the local setting
					// changes. The request's reply is not examined.
					TwitterRestClient.get("token&token=" + dataApp.getToken() + "&push_enabled=" + (isChecked ? 1 : 0) + "&type=1",
							new JsonHttpResponseHandler());
				}
			}
		});

		CheckBox wifi_cb = (CheckBox) findViewById(R.id.wifi_cb);
		wifi_cb.setChecked(dataApp.getDownloadInWifi());
		wifi_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dataApp.setDownloadInWifi(isChecked);
				sp.edit().putBoolean("isdownloadInWifi", isChecked).commit();
			}
		});

		showUser();
	}

	/** The user's head and name when logged in, else the login form. */
	private void showUser() {
		JSONObject user = dataApp.getLoginUser();
		// The two panels are exclusive: exactly one of user_ll and login_ll is visible.
		findViewById(R.id.user_ll).setVisibility(user == null ? View.GONE : View.VISIBLE);
		findViewById(R.id.login_ll).setVisibility(user == null ? View.VISIBLE : View.GONE);
		if (user != null) {
			try {
				((TextView) findViewById(R.id.user_name)).setText(user.getString("username"));
				ImageView sethead = (ImageView) findViewById(R.id.sethead);
				// The image gets a tag under R.id.listimg before the cache is asked to fill it.
				sethead.setTag(R.id.listimg, "sethead");
				DataApplication.IMAGE_CACHE.get(user.getString("userface"), sethead);
			} catch (JSONException e) {
				// A user object missing either key stops here, leaving the remaining fields as
				// they were.
				e.printStackTrace();
			}
		}
	}

	public void login(View v) {
		RequestParams params = new RequestParams();
		params.put("username", ((EditText) findViewById(R.id.username)).getText().toString());
		params.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
		final SetActivity activity = this;
		TwitterRestClient.post("login", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only a 200 status logs in; the server's message is toasted either way.
					if (response.getInt("status") == 200) {
						JSONObject user = response.getJSONObject("result");
						// The user is saved as its JSON text under info, the same key that logout
						// removes.
						getSharedPreferences("loginuser", MODE_PRIVATE).edit().putString("info", user.toString()).commit();
						dataApp.setUser(user);
						((EditText) findViewById(R.id.password)).setText("");
						showUser();
					}
					Toast.makeText(activity, response.getString("message"), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Nothing is stored, and the entered fields stay for another try.
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_LONG).show();
			}
		});
	}

	public void logout(View v) {
		// The stored user is removed first and dataApp's second, then showUser brings back the
		// login form.
		getSharedPreferences("loginuser", MODE_PRIVATE).edit().remove("info").commit();
		dataApp.setUser(null);
		showUser();
	}

	public void mycomment(View v) {
		openForUser(MyCommentActivity.class);
	}

	public void feedback(View v) {
		openForUser(FeedbackActivity.class);
	}

	/**
	 * Favorites, font size and about open without a login check.
	 */
	public void favorites(View v) {
		startActivity(new Intent(this, MyFavoritesActivity.class));
	}

	public void fontsize(View v) {
		startActivity(new Intent(this, FontSizeActivity.class));
	}

	public void about(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	/** Screens of the user's own: only for a logged-in user. */
	private void openForUser(Class<?> screen) {
		if (dataApp.getLoginUser() == null) {
			Toast.makeText(this, "您还没有登录！", Toast.LENGTH_LONG).show();
		} else {
			startActivity(new Intent(this, screen));
		}
	}
}
