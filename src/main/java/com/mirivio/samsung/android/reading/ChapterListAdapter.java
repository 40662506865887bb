/*
 * Builds chapter list rows that show the title, mark the chapter being read and jump to that
 * chapter when tapped.
 */
package com.mirivio.samsung.android.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.samsung.android.R;
import com.mirivio.samsung.android.model.ChapterId;
import com.mirivio.samsung.android.screens.BaseListAdapter;
import com.mirivio.samsung.android.util.AppUtils;

public class ChapterListAdapter extends BaseListAdapter {
	private LibraryInformationPage page;

	public ChapterListAdapter(LibraryInformationPage page) {
		super(page);
		this.page = page;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = obtainView(convertView, R.id.hc, R.layout.aZ, parent);
		ChapterId chapterId = (ChapterId) getItem(position);
		// The marker is shown only on the row whose chapter number equals page.getReadingChapterIndex().
		if (chapterId.getChapterNumber() == page.getReadingChapterIndex()) {
			AppUtils.setChildVisibility(view, R.id.ax, View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned on every
			// row.
			AppUtils.setChildVisibility(view, R.id.ax, View.INVISIBLE);
		}
		TextView title = (TextView) view.findViewById(R.id.aD);
		title.setText(chapterId.getTitle());
		// Each row gets its own listener, built for its chapter number.
		view.setOnClickListener(page.createChapterListener(chapterId.getChapterNumber(), -1.0));
		return view;
	}
}
