/*
 * Shows, in a grid, the images of the source chosen in MyListFragment's list, and lets the user
 * send one back as the activity's result. MyListFragment stores the chosen row in a static
 * position. This fragment registers with the host activity as the click listener, reads that entry
 * back through getCurrentlySelectedItem, builds an ImageAdapter from it and tracks the tapped cell
 * in selectedWallPaper. The save menu action then runs DoJob, which puts the image URI in an
 * ACTION_SEND intent, sets it as the result and finishes the activity. MyListFragment must have
 * filled its static items list before any of these reads, or the lookup fails.
 */
package com.ru.wpt.hd.gallery.whatsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class DetailFragment extends SherlockFragment implements  MyListFragment.ListFragmentItemClickListener{
	/**
	 * Written by onListFragmentItemClick and by cell taps, and read by DoJob on its worker thread.
	 */
	private Uri selectedWallPaper;
	private ImageAdapter _imageAdapter;
	private View _rootView;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {      
        View view = inflater.inflate(R.layout.detail_fragment, container, false);          	        

        setHasOptionsMenu(true);
            
        // Kept so that later item clicks can find the option containers and the grid inside this
        // layout.
        _rootView = view;
        return view;
    } 
    
    /**
     * The host is cast to WhatsAppActivity, so attaching to any other activity throws
     * ClassCastException.
     */
    @Override
    public void onAttach(final Activity activity) {
    	super.onAttach(activity);
        ((WhatsAppActivity)activity).setOnListFragmentItemClick(this);
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    	// The entry comes from the static selection rather than from a click, so before any click
    	// this is entry 0.
    	MyListFragment.MenuItem menuItem = MyListFragment.getCurrentlySelectedItem();
    	// The "more" entry has no images, so it gets no save action in the menu.
    	if(!getString(R.string.more).equals(menuItem.packageDisplayName)){
    		inflater.inflate(R.menu.detail, menu);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	SlidingPaneLayout mSlidingLayout;
    	boolean result = true;
        switch(item.getItemId()) {
        case R.id.ic_save:
        	// Saving is refused with a dialog unless the activity was started from WhatsApp.
        	if(!WhatsAppActivity.isFromWhatsApp){
        		showMessage(getString(R.string.not_from_whatsapp));
        	}else if(selectedWallPaper != null){
        		// selectedWallPaper stays null until a source with images has been picked.
        		DoJob task = new DoJob(getActivity());
        		task.execute();            	
        	}
        	break;
        case android.R.id.home:
        	// The home button reveals the list pane when it is closed and does nothing when it is
        	// already open.
        	mSlidingLayout = (SlidingPaneLayout) getActivity().findViewById(R.id.sliding_pane_layout);	    	
	    	if (!mSlidingLayout.isOpen()) {
	    		mSlidingLayout.openPane();
	        }  
	        break; 
	    default:
	        // Any other item is left to the base class, and its answer is returned.
	        result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    public void showMessage(String message){  
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    	alertDialogBuilder.setTitle(getString(R.string.message));
    	alertDialogBuilder.setMessage(message)
    	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    	// The OK button only closes the dialog.
    	public void onClick(DialogInterface dialog,int id) {
    			dialog.cancel();
    			dialog.dismiss();
    			return;
    			}
    		});
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.show();
    }
    
    @Override
	public void onListFragmentItemClick(View view, final int position) {
    	// The position argument is not used; the entry is read from the static selection, which
    	// onListItemClick sets just before calling here.
    	MyListFragment.MenuItem menuItem = MyListFragment.getCurrentlySelectedItem();
		// The "more" entry shows the more-options container and hides the default one; any other
		// entry does the reverse.
		if(getString(R.string.more).equals(menuItem.packageDisplayName)){
			View moreView = _rootView.findViewById(R.id.more_options_container);
			moreView.setVisibility(View.VISIBLE);
			View defView = _rootView.findViewById(R.id.default_options_container);
			defView.setVisibility(View.GONE);
		}else{
			View moreView = _rootView.findViewById(R.id.more_options_container);
			moreView.setVisibility(View.GONE);
			View defView = _rootView.findViewById(R.id.default_options_container);
			defView.setVisibility(View.VISIBLE);
		}
        GridView gridView = (GridView) _rootView.findViewById(R.id.grid_view);
			// A new adapter is built on each click so the grid matches the newly chosen source,
			// and its selectedIdx starts again at 0.
			_imageAdapter = new ImageAdapter(getActivity(), MyListFragment.getCurrentlySelectedItem());	        
			// The first cell is drawn as selected, so it is the pick until another cell is tapped.
			selectedWallPaper = _imageAdapter.images.isEmpty() ? null : imageUri(_imageAdapter.selectedIdx);
	        gridView.setAdapter(_imageAdapter);
	        gridView.setSelected(true);
	        gridView.setDrawSelectorOnTop(true);
		gridView.setSelection(1);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// A tap moves both the URI to send and the highlighted cell; notifyDataSetChanged
				// redraws the grid so the save badge follows the tap.
				selectedWallPaper = imageUri(position);
				_imageAdapter.selectedIdx = position;
				_imageAdapter.notifyDataSetChanged();
			}
		});		
	}

    /**
     * The full-size image of the grid's cell at position, in the source package's raw resources.
     */
    private Uri imageUri(int position) {
    	return Uri.parse("android.resource://" + _imageAdapter.packageName + "/raw/" + _imageAdapter.images.get(position).bigImg);
    }

    /**
     * Hands the chosen image back to whoever started the activity. ctx must be the Activity
     * itself, because doInBackground casts it; onPreExecute and onPostExecute only log.
     */
    class DoJob extends AsyncTask<Object, Object, Object> {
        
        Context ctx = null;
        
        DoJob(Context ctx){
            this.ctx = ctx;
        }
        @Override
        protected void onPreExecute() {
            Log.d(ctx.getPackageName(), "onPreExecute........");
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            Log.d(ctx.getPackageName(), "doInBackground........" + selectedWallPaper);
            // The image URI goes in as the intent's data, not as an extra.
            Intent intent = new Intent(Intent.ACTION_SEND, selectedWallPaper);
            
            ((Activity) ctx).setResult(Activity.RESULT_OK, intent);
            ((Activity) ctx).finish();            
            
            return new Object();
        }

        @Override
        protected void onPostExecute(Object result) {
        	Log.d(ctx.getPackageName(), "onPostExecute........");
            super.onPostExecute(result);
        }        
    }        
}
