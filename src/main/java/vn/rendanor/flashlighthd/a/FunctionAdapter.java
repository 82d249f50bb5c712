/*
 * Supplies an AdapterView with one icon cell per entry of a typed resource array. The count is the
 * array length, each item is the drawable resource id at that index, and getView inflates the cell
 * layout only when no recycled view is passed in.
 */
package vn.rendanor.flashlighthd.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import vn.rendanor.flashlighthd.R;

public class FunctionAdapter extends BaseAdapter {
	private Context context;
	private TypedArray icons;
	public FunctionAdapter(Context context, TypedArray icons) {
		this.context = context;
		this.icons = icons;
	}
	@Override
	public int getCount() {
		return icons.length();
	}

	@Override
	public Object getItem(int position) {	
		// The default -1 is returned when the entry at this index is not a resource.
		return icons.getResourceId(position, -1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_function, null);
		}
		ImageView img = (ImageView) v.findViewById(R.id.img_function);
		img.setImageResource(icons.getResourceId(position, -1));
		return v;
	}

}
