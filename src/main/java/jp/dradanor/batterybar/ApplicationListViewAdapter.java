/*
 * Adapts a list of ApplicationListViewItem objects to rows inflated from R.layout.listview. It
 * reuses a recycled row when the list hands one back, then fills that row's image and text from
 * the item at the given position.
 */
package jp.dradanor.batterybar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows each ApplicationListViewItem as one row of layout listview: icon and label.
 */
public class ApplicationListViewAdapter extends ArrayAdapter<ApplicationListViewItem>
{
	private LayoutInflater	inflater;

	public ApplicationListViewAdapter(Context context)
	{
		super(context, R.layout.listview);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A null convertView means there is no row to recycle. Inflating with attachToRoot false
		// leaves attaching the new row to the list.
		if(view == null){
			view = inflater.inflate(R.layout.listview, parent, false);
		}
		ApplicationListViewItem item = getItem(position);
		((ImageView)view.findViewById(R.id.item_img)).setImageDrawable(item.image);
		((TextView)view.findViewById(R.id.item_text)).setText(item.text);
		return view;
	}
}
