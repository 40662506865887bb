/*
 * Declares the Poly type, which has no fields or methods.
 */
package com.samsung.graphics.math;

public class Poly {
}
