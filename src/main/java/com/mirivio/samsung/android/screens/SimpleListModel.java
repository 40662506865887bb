/*
 * ArrayList-backed ListModel whose addAll replaces the whole contents with a copy of newItems
 * instead of appending to them. getAll returns a fresh copy, while iterator walks the live list.
 */
package com.mirivio.samsung.android.screens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleListModel<T> implements ListModel<T>
{
  private List<T> items = new ArrayList();

  @Override
  public T get(int index) {
    return this.items.get(index);
  }

  @Override
  public void clear() {
    this.items.clear();
  }

  @Override
  public void insert(int index, T item) {
    this.items.add(index, item);
  }

  @Override
  public void add(T item) {
    this.items.add(item);
  }

  @Override
  public void addAll(List<? extends T> newItems) {
    this.items = new ArrayList(newItems);
  }

  @Override
  public int size() {
    return this.items.size();
  }

  /**
   * Removes only the first element equal to currentItem, if there is one.
   */
  @Override
  public void remove(T currentItem) {
    this.items.remove(currentItem);
  }

  @Override
  public List<? extends T> getAll()
  {
    return new ArrayList(this.items);
  }

  @Override
  public Iterator<T> iterator()
  {
    return this.items.iterator();
  }
}
