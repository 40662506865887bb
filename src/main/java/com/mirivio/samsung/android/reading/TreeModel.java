/*
 * Presents items as a flat list grouped under parents. Each item is filed under the parent its
 * ParentResolver returns, and items whose parent resolves to null are dropped. Parents are kept in
 * comparator order and appear as rows of their own whether or not they were added, each followed
 * by its children in insertion order. get, size and iterator read a cached flattened list, which
 * every mutator rebuilds after changing the map.
 */
package com.mirivio.samsung.android.reading;

import com.mirivio.samsung.android.screens.ListModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TreeModel<T> implements ListModel<T> {
    private ParentResolver<T> parentResolver;
    private List<T> items = new ArrayList<T>();
    private Map<T, List<T>> childrenByParent;
    private Comparator<T> comparator;

    /**
     * A null comparator makes the TreeMap fall back to the parents' natural ordering, so T must
     * then be Comparable.
     */
    public TreeModel(ParentResolver<T> parentResolver, Comparator<T> comparator) {
        if (parentResolver == null)
            throw new IllegalArgumentException("Need parentResolver");
        this.comparator = comparator;
        this.childrenByParent = createSortedMap(comparator);
        this.parentResolver = parentResolver;
    }

    /**
     * Example: parents P1 < P2 with children [a, b] and [c] give [P1, a, b, P2, c].
     */
    private List<T> flatten(Map<T, List<T>> childrenByParent) {
        List<T> flattened = new ArrayList<T>();
        for (T parent: childrenByParent.keySet()) {
            flattened.add(parent);
            for (T child: childrenByParent.get(parent))
                flattened.add(child);
        }
        return flattened;
    }

    private Map<T, List<T>> createSortedMap(Comparator<T> comparator) {
        return new TreeMap<T, List<T>>(comparator);
    }

    /**
     * A refresh of false lets addAll insert a whole batch and flatten only once at the end.
     */
    private void insertItem(T item, boolean refresh) {
        T parent = parentResolver.resolveParent(item);
        if (parent != null) {
            if (childrenByParent.containsKey(parent))
                childrenByParent.get(parent).add(item);
            else {
                List<T> children = new ArrayList<T>();
                children.add(item);
                childrenByParent.put(parent, children);
            }
            if (refresh)
                items = flatten(childrenByParent);
        }

    }

    @Override
    public T get(int position) {
        return items.get(position);
    }

    @Override
    public void clear() {
        childrenByParent = createSortedMap(comparator);
        items = new ArrayList<T>();
    }

    /**
     * The index is ignored, because the position comes from the parent order and the insertion
     * order.
     */
    @Override
    public void insert(int index, T item) {
        insertItem(item, true);
    }

    @Override
    public void add(T item) {
        insertItem(item, true);
    }

    /**
     * Replaces the whole content rather than appending to it.
     */
    @Override
    public void addAll(List<? extends T> allItems) {
        clear();
        for (T item: allItems)
            insertItem(item, false);
        items = flatten(childrenByParent);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Only the first equal child is removed. A parent whose last child goes also drops out of the
     * map and the list.
     */
    @Override
    public void remove(T item) {
        T parent = parentResolver.resolveParent(item);
        if (parent != null) {
            if (childrenByParent.containsKey(parent)) {
                List<T> children = childrenByParent.get(parent);
                children.remove(item);
                if (children.isEmpty())
                    childrenByParent.remove(parent);
            }
            items = flatten(childrenByParent);
        }
    }

    /**
     * Returns a copy of the flattened list, whereas iterator walks the cached list itself.
     */
    @Override
    public List<? extends T> getAll() {
        return new ArrayList<T>(items);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
