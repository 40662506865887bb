package com.mirivio.samsung.android.screens;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mirivio.samsung.android.model.Identifiable;

import java.util.List;

/**
 * An adapter class. It just wraps a ListModel so all data operation will reflect into the ListModel.
 */
public abstract class BaseListAdapter extends BaseAdapter {

	protected ListModel<Identifiable> items;
	protected LayoutInflater inflater;
	protected Runnable emptyListener;
	protected Runnable firstItemListener;


	public BaseListAdapter(Activity parentActivity) {
		super();
		inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = createModel();
	}
	
	protected View obtainView(View view, int id, int itemLayoutResourceId, ViewGroup parent){
		if(view == null || view.findViewById(id) == null ){
			return inflater.inflate(itemLayoutResourceId, parent, false);
		}else{
			return view;
		}
	}

	public Identifiable findItemByKey(String key) {
		Identifiable found = null;
		for (Identifiable current : items) {
			if (current.getId().equals(key)) {
				found = current;
				break;
			}
		}
		return found;
	}

	protected ListModel<Identifiable> createModel() {
		return new SimpleListModel<Identifiable>();
	}

	public void insertItem(int i, Identifiable item) {
		items.insert(i, item);
		// only the very first item invoke the first item listener 
		// but that later item won't. 
		if(items.size() == 1 && firstItemListener != null){
			firstItemListener.run();
		}
		notifyDataSetChanged();
	}

	public void addItem(Identifiable item) {
		items.add(item);
		if(items.size() == 1 && firstItemListener != null){
			firstItemListener.run();
		}
		
		notifyDataSetChanged();
	}

	public void setEmptyListener(Runnable emptyListener) {
		this.emptyListener = emptyListener;
	}

	public void setItems(List<? extends Identifiable> items) {

		boolean hasNoItemsBeforeSettingNewItems = (this.items.size() == 0);
		this.items.addAll(items);
		// only the very first item invoke the first item listener, but that later item won't, and the empty listener
		// will take the priority in case of the items is empty.
		if(this.items.size() == 0 && emptyListener != null){
			emptyListener.run();
		}else if(hasNoItemsBeforeSettingNewItems && this.items.size() > 0 && this.firstItemListener != null){
			firstItemListener.run();
		}
			
		notifyDataSetChanged();
	}

	public void removeItem(Identifiable item) {
		items.remove(item);
		if (items.size() == 0 && emptyListener != null) {
			emptyListener.run();
		}
		notifyDataSetChanged();
	}

	public void setFirstItemListener(Runnable firstItemListener) {
		this.firstItemListener = firstItemListener;
	}

	public void removeItemByKey(String id) {
		for (Identifiable ent : items) {
			if (ent.getId().equals(id)) {
				removeItem(ent);
				break;
			}
		}
	}

	public List<? extends Identifiable> getItems() {
		return items.getAll();
	}

	public void clear() {
		items.clear();
		// clearing always runs the empty listener
		if (emptyListener != null) {
			emptyListener.run();
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		if (position < items.size() && position >= 0) {
			return items.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		if (position < items.size()) {
			return items.get(position).getId().hashCode();
		} else {
			return position;
		}
	}
}
