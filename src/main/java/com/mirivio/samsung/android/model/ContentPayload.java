/*
 * Bundles raw content bytes with their MIME type, item type and name in public fields; the array
 * is stored as passed, not copied.
 */
package com.mirivio.samsung.android.model;

public class ContentPayload {
	public String name;
	public byte[] data;
	public String mimeType;
	public ItemType contentType;
	
	public ContentPayload(byte[] data, String mimeType, ItemType contentType, String name) {
		this.name = name;
		this.data = data;
		this.mimeType = mimeType;
		this.contentType = contentType;
	}
}
