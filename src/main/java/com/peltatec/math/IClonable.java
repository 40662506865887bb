/*
 * Abstract base that makes its subclasses supply a public clone returning this type.
 */
package com.peltatec.math;

public abstract class IClonable
{
	@Override
	public abstract IClonable clone();
}
