/*
 * Drives WhatsAppActivity through Robolectric as a user would. Each test installs the stub pack,
 * starts the activity with a chosen calling package, and acts through helpers that tap rows and
 * cells, press home, send touches or choose save. After every action idle advances the main
 * looper. The tests then check the pane, the list rows, the grid, menu state, dialogs and the
 * activity result. MyListFragment.items is static and outlives each activity, so setUp clears it
 * to keep tests apart.
 */
package com.ru.wpt.hd.gallery.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppActivityTest {
	private WhatsAppActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		MyListFragment.items.clear();
		Start.installPack(Start.PACK, "pack.apk");
	}

	private void start(String callingPackage) {
		ActivityController<WhatsAppActivity> controller = Robolectric.buildActivity(WhatsAppActivity.class);
		// The calling package must be set before setup, because onCreate reads it to decide
		// isFromWhatsApp.
		shadowOf(controller.get()).setCallingPackage(callingPackage);
		activity = controller.setup().get();
		list = (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Runs the main looper a second on, drawing the window each frame as a screen would, so that
	 * the sliding pane's slides and delayed clicks finish.
	 */
	private void idle() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms make 960 ms of looper time.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	private String row(int position) {
		return (String) list.getAdapter().getItem(position);
	}

	private void tapRow(int position) {
		// Passes position as both child index and row id; this holds only while the list shows its
		// rows from the top.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.grid_view);
	}

	private SlidingPaneLayout pane() {
		return (SlidingPaneLayout) activity.findViewById(R.id.sliding_pane_layout);
	}

	private boolean save() {
		// The returned flag reports whether a save item was there to act on, which the tests use
		// to see whether save is shown.
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.ic_save, 0);
	}

	/** Performs save, then waits for DoJob's background step and its result on the main thread. */
	private void saveAndWait() throws InterruptedException {
		assertTrue(save());
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one after another in submit order, so this count-down runs
		// only after the task save queued earlier has finished; idle then delivers its main-thread
		// result.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		idle();
	}

	/** Clicks the action bar's home, which must be shown and enabled. */
	private void pressHome() {
		View home = activity.getWindow().getDecorView().findViewById(android.R.id.home);
		// The click goes to the home icon's grandparent rather than to the icon itself.
		shadowOf((View) home.getParent().getParent()).checkedPerformClick();
		idle();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Going through dispatchTouchEvent lets the list's OnTouchListener see the event before
		// the list handles it.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void startShowsListPaneWithPackAndMore() {
		start(null);
		assertNotNull(activity.getSupportActionBar());
		assertTrue(pane().isOpen());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Stub Pack", row(0));
		assertEquals("More", row(1));
	}

	@Test
	public void listKeepsOnlyPrefixedPacksWithNameOnceEach() {
		// This package lacks the prefix, so it must not add a row.
		Start.installPack("org.example.wallpapers", "other.apk");
		// This app's own package also starts with the prefix, but has no raw "name".
		start(null);
		// A second start must not add the pack again, so the count stays at 2.
		start(null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Stub Pack", row(0));
		assertEquals("More", row(1));
		// The stub pack holds two images, the same count its grid shows.
		assertEquals(2, MyListFragment.items.get(0).items.size());
	}

	@Test
	public void pickingPackShowsGridAndSaveAndMoreShowsMoreOptions() {
		start(null);
		tapRow(0);
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.default_options_container).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.more_options_container).getVisibility());
		assertTrue(save());

		tapRow(1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.more_options_container).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.default_options_container).getVisibility());
		// With More chosen the save item is gone, so the action is not performed.
		assertFalse(save());
	}

	@Test
	public void tappingThumbnailDrawsSaveIconOverIt() {
		start(null);
		tapRow(0);
		GridView grid = grid();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		idle();
		// Only the tapped cell gets the drawn save icon as its background.
		assertNull(grid.getChildAt(0).getBackground());
		assertNotNull(grid.getChildAt(1).getBackground());
	}

	@Test
	public void saveFromWhatsAppReturnsPickedImage() throws Exception {
		start("com.whatsapp");
		tapRow(0);
		// A null view is passed, so the selection rests on the position alone.
		grid().performItemClick(null, 1, 1);
		MyListFragment.ImageItem picked = (MyListFragment.ImageItem) grid().getAdapter().getItem(1);
		saveAndWait();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Intent.ACTION_SEND, result.getAction());
		assertEquals("android.resource://" + Start.PACK + "/raw/" + picked.bigImg, result.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveWithoutTapReturnsFirstCellOrNothing() throws Exception {
		start("com.whatsapp");
		tapRow(0);
		// A new start keeps the pack as the selected source but shows no grid yet: nothing to return.
		start("com.whatsapp");
		saveAndWait();
		// With no cell picked, save sets no result and the activity stays open.
		assertFalse(activity.isFinishing());

		tapRow(0);
		grid().performItemClick(null, 1, 1);
		// Picking the source again draws its first cell as selected; that cell is what save returns.
		tapRow(0);
		MyListFragment.ImageItem first = (MyListFragment.ImageItem) grid().getAdapter().getItem(0);
		saveAndWait();
		assertEquals("android.resource://" + Start.PACK + "/raw/" + first.bigImg,
				shadowOf(activity).getResultIntent().getDataString());
	}

	@Test
	public void saveNotFromWhatsAppShowsMessage() {
		start("com.example.other");
		tapRow(0);
		assertTrue(save());
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.not_from_whatsapp),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The positive button closes the dialog and leaves the activity running.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void homeReopensClosedPaneOnly() {
		start(null);
		tapRow(0);
		assertFalse(pane().isOpen());
		pressHome();
		assertTrue(pane().isOpen());
		// A second press while the pane is open must leave it open, not toggle it shut.
		pressHome();
		assertTrue(pane().isOpen());
	}

	@Test
	public void swipeKeepsRowsAndTapStillOpensPack() {
		start(null);
		View first = list.getChildAt(0);
		float y = first.getTop() + first.getHeight() / 2f;
		// Drags almost the full width: on a list 320 wide deltaX is 310, over half the width, with
		// no vertical travel.
		touch(MotionEvent.ACTION_DOWN, 5, y);
		touch(MotionEvent.ACTION_MOVE, list.getWidth() - 5, y);
		touch(MotionEvent.ACTION_UP, list.getWidth() - 5, y);
		idle();
		// The row count is still 2, so the swipe left the pack in the list.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Stub Pack", row(0));

		// A tap has deltaX 0, so it can't dismiss; the touch listener returns false, so the list
		// still gets the click and opens the pack.
		touch(MotionEvent.ACTION_DOWN, 20, y);
		touch(MotionEvent.ACTION_UP, 20, y);
		idle();
		assertEquals(2, grid().getAdapter().getCount());
	}
}
