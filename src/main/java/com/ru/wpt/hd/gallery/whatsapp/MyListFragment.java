/*
 * Lists the installed packages that share a package-name prefix and ship a raw "name" resource,
 * plus a final "more" entry, and reports taps on them to the host activity. checkAssets runs from
 * onCreateView and fills the static items list with one MenuItem per package, naming it from that
 * resource and collecting the images it finds. onActivityCreated then shows the display names in
 * the same order, so a list position is also an index into items. A tap stores that position in a
 * static field and tells the listener, which reads the entry back through
 * getCurrentlySelectedItem.
 */
package com.ru.wpt.hd.gallery.whatsapp;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class MyListFragment extends ListFragment {
	private ArrayAdapter<String> mAdapter;
	/**
	 * A package name must start with this prefix for the package to be scanned.
	 */
	private static String sharedPackage = "com.ru.wpt.hd.gallery";
	/**
	 * Static, so it outlives the fragment and is scanned into again on each checkAssets; entries
	 * match by packageName, so a repeated package reuses its existing entry.
	 */
	public static ArrayList<MenuItem> items = new ArrayList<MenuItem>();

	private static int currentlySelectedPosition = 0;
	private SwipeDismissListViewTouchListener mOnTouchListener;
	SwipeDismissListViewTouchListener.DismissCallbacks mCallback = new SwipeDismissListViewTouchListener.DismissCallbacks() {

		@Override
		public boolean canDismiss(int position) {
			// Returns false for every position, so no row can be swiped away.
			return false;
		}

		@Override
		public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		}
	};
	private ListView mListView;

	public void checkAssets() {
		PackageManager pm = getActivity().getPackageManager();
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo packageInfo : packages) {
			// Only packages with this prefix and a raw resource named "name" become entries.
			if (packageInfo.packageName.startsWith(sharedPackage)) {				
				try {					
					Resources mPackageResources = pm
							.getResourcesForApplication(packageInfo.packageName);
					int resId = mPackageResources.getIdentifier(
							"name", "raw", packageInfo.packageName);
					Log.d("test", packageInfo.packageName + " testassets--"
							+ resId);
					if (resId != 0) {
						MenuItem itemToWorkWith = new MenuItem();
						itemToWorkWith.packageName = packageInfo.packageName;
						// A rescan reuses the existing entry, so its image set keeps the earlier
						// images and new ones merge in by thumbnail name.
						if(items.contains(itemToWorkWith)){
							itemToWorkWith = items.get(items.indexOf(itemToWorkWith));
						}else{
							items.add(itemToWorkWith);
						}
						InputStream inputStream = mPackageResources
								.openRawResource(resId);
						StringWriter writer = new StringWriter();
						IOUtils.copy(inputStream, writer, "UTF-8");
						inputStream.close();
						// The whole "name" resource, read as UTF-8, becomes the text shown in the
						// list.
						itemToWorkWith.packageDisplayName = writer.toString();
						String imgNameFormat = "bg%02d";
						String imgPreviewNameFormat = "bg%02d_preview";						
						String imgThumbNameFormat = "bg%02d_thumb";

						// Probes bg01 through bg29; for i = 3 the names are bg03, bg03_preview and
						// bg03_thumb. Only the full-size name is checked, and the preview and
						// thumb names are stored without a check.
						for (int i = 1; i < 30; i++) {
							String img = String.format(imgNameFormat, i);
							String imgPreview = String.format(imgPreviewNameFormat, i);							
							String imgThumb = String.format(imgThumbNameFormat, i);
							int res = mPackageResources.getIdentifier(
									img, "raw", packageInfo.packageName);
							if (res != 0) {
								ImageItem it = new ImageItem();
								it.smallImg = imgThumb;
								it.mediumImg = imgPreview;
								it.bigImg = img;
								itemToWorkWith.items.add(it);
							}
						}												
					}
				} catch (Exception ex) {
					// An error ends the scan of that package and the loop goes on to the next; an
					// entry already added keeps whatever it had gathered.
					ex.printStackTrace();
				}
			}
		}

		// The "more" entry has no package behind it, and both its name and its display text are
		// R.string.more. It is added only on the first scan, so packages found in later scans land
		// after it.
		MenuItem itemToWorkWith = new MenuItem();
		itemToWorkWith.packageName = getString(R.string.more);
		itemToWorkWith.packageDisplayName = getString(R.string.more);

		if (items.contains(itemToWorkWith)) {
			itemToWorkWith = items.get(items.indexOf(itemToWorkWith));
		} else {
			items.add(itemToWorkWith);
		}
	}


	/**
	 * Names of one image at three sizes, used as raw resource names in the source package;
	 * equality and hash both rest on smallImg, so an entry's set holds one image per thumbnail
	 * name.
	 */
	public class ImageItem {
		public String smallImg;
		public String mediumImg;
		public String bigImg;

		@Override
		public boolean equals(Object o) {
			ImageItem it = (ImageItem)o;
			return it != null && (it.smallImg == null && smallImg == null || it.smallImg.equals(smallImg));
		}

		@Override
		public int hashCode() {
			return smallImg == null ? 0 : smallImg.hashCode();
		}		
	}
	/**
	 * One list row: a source package, its display text and its images, with equality and hash
	 * resting on packageName alone.
	 */
	public class MenuItem {
		public String packageName;
		public String packageDisplayName;
		public Set<ImageItem> items;

		public MenuItem() {
			items = new HashSet<ImageItem>();
		}

		@Override
		public boolean equals(Object o) {
			MenuItem it = (MenuItem) o;
			return it != null
					&& (it.packageName == null && packageName == null || it.packageName
							.equals(packageName));
		}

		@Override
		public int hashCode() {
			return packageName == null ? 0 : packageName.hashCode();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);

		// Built from items in order, which keeps list positions equal to items indexes.
		ArrayList<String> itemslist = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			itemslist.add(items.get(i).packageDisplayName);
		}

		mAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, itemslist);
		setListAdapter(mAdapter);

		mListView = getListView();
		if (mListView != null) {
			mOnTouchListener = new SwipeDismissListViewTouchListener(mListView,
					mCallback);

			mListView.setOnTouchListener(mOnTouchListener);
			mListView.setOnScrollListener(mOnTouchListener.makeScrollListener());			
		}	
            
	}

	/**
	 * checkAssets runs here, before onActivityCreated reads items to build the list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the view for the fragment based on layout XML
		checkAssets();
		setHasOptionsMenu(true);
		
	    return inflater.inflate(R.layout.list_fragment, container, false);		
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ListFragmentItemClickListener; if it does not, a
			// toast is shown and the listener stays null.
			iItemClickListener = (ListFragmentItemClickListener) activity;
		} catch (Exception ex) {
			Toast.makeText(activity.getBaseContext(), "Exception", Toast.LENGTH_SHORT).show();
		}		
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.list, menu);		
	}
	
	public static MenuItem getCurrentlySelectedItem(){
		// Position 0 is used until a row is tapped; items is never empty after a scan, because
		// checkAssets always adds the "more" entry.
		return items.get(currentlySelectedPosition);
	}
	
	/**
	 * Nothing is saved; the selection lives on in the static field for as long as the process
	 * does.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	ListFragmentItemClickListener iItemClickListener;  
	
	public interface ListFragmentItemClickListener {
	    void onListFragmentItemClick(View view, int position);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// Stored before the listener is called, so the listener sees the new entry through
		// getCurrentlySelectedItem.
		currentlySelectedPosition = position;
		iItemClickListener.onListFragmentItemClick(view, currentlySelectedPosition);
	}
}
