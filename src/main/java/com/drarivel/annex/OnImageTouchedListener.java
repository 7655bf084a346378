/*
 * Callback that a zoomable image view invokes when its image is touched.
 */
package com.drarivel.annex;

public interface OnImageTouchedListener
{
	public void onImageTouched();
}
