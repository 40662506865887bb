/*
 * Kind tag for content items; Volume is its only value.
 */
package com.mirivio.samsung.android.model;

import java.io.Serializable;

public enum ItemType implements Serializable {
    Volume
}
