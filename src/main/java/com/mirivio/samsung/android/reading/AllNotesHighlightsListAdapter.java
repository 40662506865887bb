/*
 * List adapter that mixes chapter rows, delegated to the parent adapter, with highlight rows that
 * show a bound highlight, its creation time and an icon and label chosen by whether it is an
 * annotation. Any other item type yields a null view.
 */
package com.mirivio.samsung.android.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.ChapterId;
import com.mirivio.samsung.android.model.Highlight;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AllNotesHighlightsListAdapter extends HighlightListAdapter {

	public AllNotesHighlightsListAdapter(LibraryInformationPage page) {
		super(page);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Object obj = getItem(position);
		if (obj instanceof ChapterId)
			view = super.getView(position, convertView, parent);
		else if (obj instanceof Highlight) {
			Highlight highlight = (Highlight) obj;
			// A new row is inflated for every highlight, and convertView is not reused for these
			// rows.
			view = inflater.inflate(R.layout.d, null);
			bindItem(view, highlight);

			TextView timestamp = (TextView) view.findViewById(R.id.y);
			// The date pattern comes from a string resource, and getDateCreated is treated as
			// epoch milliseconds by Date.
			timestamp.setText(new SimpleDateFormat(page.getString(R.string.do_))
					.format(new Date(highlight.getDateCreated())));

			ImageView recordType = (ImageView) view.findViewById(R.id.z);
			TextView recordTypeDescription = (TextView) view.findViewById(R.id.A);

			if (highlight.isAnnotation()) {
				recordTypeDescription.setText(R.string.dH);
				recordType.setImageDrawable(page.getResources().getDrawable(R.drawable.e));
			} else {
				recordTypeDescription.setText(R.string.ca);
				recordType.setImageDrawable(page.getResources().getDrawable(R.drawable.d));
			}
			applyTopInset(view);
		} else
			view = null;
		return view;
	}
}
