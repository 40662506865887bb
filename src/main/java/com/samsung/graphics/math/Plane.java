/*
 * Declares the Plane type with no fields or methods; Ray takes it as a parameter type.
 */
package com.samsung.graphics.math;

public class Plane {
}
