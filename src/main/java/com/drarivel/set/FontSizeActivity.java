/*
 * Lets the user pick a reading font size with a SeekBar and previews it in a WebView. The current
 * size is read from the "set" preferences to place the bar and render the first preview. Each bar
 * move re-renders the preview, passes the size to dataApp and saves it under the same key, so the
 * choice persists across launches.
 */
package com.drarivel.set;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.drarivel.annex.ParentActivity;
import com.drarivel.app.R;

public class FontSizeActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_size);
		// The "set" file is shared with the rest of the app through the "fontsize" key.
		final SharedPreferences sp = this.getSharedPreferences("set", MODE_PRIVATE);
		SeekBar seekBar=(SeekBar) findViewById(R.id.font_seek_bar);
		// The bar position is size/4-3 with integer division, so the default 16 gives 16/4-3 = 1.
		seekBar.setProgress((sp.getInt("fontsize", 16)/4-3));
		// A universal CSS rule applies the size to every element in the sample paragraph.
		String news_content="<style>* {font-size:"+sp.getInt("fontsize", 16)+"px;}</style><p>这是一段演示文字</p>";
        WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.loadDataWithBaseURL("", news_content, "text/html",
		"UTF-8", "");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { 
        }
         
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { 
        }
         
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	// This is the inverse of the mapping above. For example, progress 1 gives (1+3)*4+2 =
        	// 18, and 18/4-3 = 1, so a saved size always maps back to the same bar position.
        	int fontsize=(progress+3)*4+2;
        	Log.e("",String.valueOf(fontsize));
        	String news_content="<style>* {font-size:"+fontsize+"px;}</style><p>这是一段演示文字</p>";
	        WebView webView = (WebView) findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(false);
	        webView.getSettings().setDefaultTextEncodingName("UTF-8");
	        webView.loadDataWithBaseURL("", news_content, "text/html",
			"UTF-8", "");
			// The size is both pushed to the app-wide state and written to disk on every change.
			// commit writes synchronously, so it is saved before the next move.
			dataApp.setFontSize(fontsize);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("fontsize", fontsize);
			editor.commit();
        }
        });
	}
}
