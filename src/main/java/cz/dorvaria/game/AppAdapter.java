/*
 * Fills list rows from AppItem entries, inflating the layout resource given to the constructor
 * only when no recycled row is passed in. getView puts each item's bitmap and name into the row's
 * views with ids image and name, so that layout must contain both.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppAdapter extends ArrayAdapter<AppItem> {
	
	private LayoutInflater mInflater;
	private int mResource;

	public AppAdapter(Context context, int resource, int textViewResourceId, List<AppItem> arrAppItem) {
		super(context, resource, textViewResourceId, arrAppItem);
		
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mResource = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			// attachToRoot is false because the list attaches the returned row to parent itself.
			view = mInflater.inflate(mResource, parent, false);
		}
		
		AppItem item = getItem(position);
		
		ImageView imgView = (ImageView)view.findViewById(R.id.image);
		// The bitmap is null for an item whose image file name was null or empty, and it is passed
		// on as is.
		imgView.setImageBitmap(item.getImageBitmap());
		
		TextView txtViewName = (TextView)view.findViewById(R.id.name);
		txtViewName.setText(item.getName());
		Log.d("AppAdapter",item.getName());
		return view;
	}

}
