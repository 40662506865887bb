/*
 * Declares an empty public class with no fields or methods.
 */
package com.samsung.graphics.globject;

public class GridObjectGL {
}
