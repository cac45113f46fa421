/*
 * Sets up the two-pane screen and connects row taps in the list to whatever listener was
 * registered with setOnListFragmentItemClick. Each tap is passed to that listener, then the pane
 * slides shut to show the detail side and the options menu is rebuilt.
 */
package com.ru.wpt.hd.gallery.whatsapp;

import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The start: a sliding pane with MyListFragment on the left and DetailFragment on the right, the
 * list pane open first. Row taps are handed on to DetailFragment.
 */
public class WhatsAppActivity extends SherlockFragmentActivity implements MyListFragment.ListFragmentItemClickListener {
	/**
	 * Static, so every instance shares it, and each onCreate overwrites it with the caller of the
	 * newest instance.
	 */
	public static boolean isFromWhatsApp = false;
	private MyListFragment.ListFragmentItemClickListener onListFragmentItemClick;
	private SlidingPaneLayout mSlidingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// WhatsApp starts this activity for a result; only then does saving hand an image back.
		isFromWhatsApp = "com.whatsapp".equals(getCallingPackage());
		setContentView(R.layout.activity_whatsapp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
		mSlidingLayout.openPane();
	}

	public void setOnListFragmentItemClick(MyListFragment.ListFragmentItemClickListener listener) {
		onListFragmentItemClick = listener;
	}

	@Override
	public void onListFragmentItemClick(View view, int position) {
		// A listener must be registered before the first row tap, or this call throws
		// NullPointerException.
		onListFragmentItemClick.onListFragmentItemClick(view, position);
		mSlidingLayout.closePane();
		// DetailFragment shows the save item for a pack only, so the menu is built again.
		supportInvalidateOptionsMenu();
	}
}
