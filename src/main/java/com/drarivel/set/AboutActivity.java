/*
 * Shows the about screen from its layout, with common setup inherited from ParentActivity.
 */
package com.drarivel.set;

import android.os.Bundle;

import com.drarivel.annex.ParentActivity;
import com.drarivel.app.R;

public class AboutActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);	
	}
}
