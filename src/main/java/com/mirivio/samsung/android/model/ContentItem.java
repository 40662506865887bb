/*
 * Mutable holder for an item's ItemType and string id; both stay null until their setters run.
 */
package com.mirivio.samsung.android.model;

public class ContentItem {


    private ItemType type;
    private String id;

    public ContentItem() {
        super();
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

}
