/*
 * Feeds a grid with thumbnails read from another installed package's raw resources, as listed in a
 * MyListFragment.MenuItem. The constructor copies the entry's image set into a list and loads that
 * package's Resources. getView then looks up each thumbnail by name and marks the cell at
 * selectedIdx, which the caller changes on taps.
 */
package com.ru.wpt.hd.gallery.whatsapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageAdapter extends BaseAdapter{
	private Context mContext;
	public String packageName;
	public List<MyListFragment.ImageItem> images;
	/**
	 * Position of the highlighted cell: 0, the first cell, until the caller changes it.
	 */
	public int selectedIdx = 0;
	Resources mPackageResources;
	
	public ImageAdapter(Context context, MyListFragment.MenuItem menuItem){
		packageName = menuItem.packageName;
		// The copy fixes the positions, but they follow the HashSet's iteration order, so they
		// need not match the bg01, bg02 numbering.
		Iterator<MyListFragment.ImageItem> it = menuItem.items.iterator();
		images = new ArrayList<MyListFragment.ImageItem>();
		while(it.hasNext()){
			images.add(it.next());
		}
		mContext = context;
		PackageManager manager = context.getPackageManager();

        try {
            // On failure mPackageResources stays null, and every cell comes back as a blank
            // ImageView.
            mPackageResources = manager.getResourcesForApplication(menuItem.packageName);
        } catch (Exception e) {

        	e.printStackTrace();
        }
	}
	
	@Override
	public int getCount() {		
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
		
	@SuppressLint("NewApi") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is made on every call; convertView is never reused.
		ImageView imageView = new ImageView(mContext);
		try{
			int resId = mPackageResources.getIdentifier(images.get(position).smallImg, "raw", packageName);
			// A zero id means the package has no thumbnail of that name, and the cell stays empty.
			if(resId != 0) {
				if(selectedIdx == position){
					// The selected cell shows the save icon on top with the thumbnail as its
					// background; other cells show only the thumbnail.
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageView.setImageResource(R.drawable.ic_save);
					// setBackground exists only from Jelly Bean on, so older versions use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						imageView.setBackground(mPackageResources.getDrawable(resId));
					} else {
						imageView.setBackgroundDrawable(mPackageResources.getDrawable(resId));
					}
				}else{
					imageView.setImageDrawable(mPackageResources.getDrawable(resId));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return imageView;
	}
}
