/*
 * Abstract base for a drawing backend that holds the model-view and projection matrices plus
 * blending and alpha-test flags, and lets several tools form a group around one primary tool. A
 * tool built with a link shares the primary's matrix objects and copies its flags, while the
 * primary keeps a list of its linked tools and pushes flag changes to them through updateLinks.
 * Subclasses supply the actual drawing calls and react to matrix changes through the two update
 * hooks.
 */
package com.peltatec.engine.base;

import com.peltatec.engine.definitions.IDrawingTool;
import com.peltatec.math.Matrix44F;
import com.peltatec.util.Color;

import java.util.ArrayList;

abstract public class DrawingTool implements IDrawingTool {

	//---------------------------------------------------------------------------------------
	//	Linking
	//---------------------------------------------------------------------------------------

	final protected boolean isLinkedWithAnother;

	final protected DrawingTool link;

	/**
	 * Only a primary tool owns this list; for a linked tool it is null, which is why updateLinks
	 * returns early for them.
	 */
	final protected ArrayList<DrawingTool> linkedToThis;

	public void updateLinks() {
		if (isLinkedWithAnother)
			return;
		// Flag changes on the primary reach linked tools only when this is called, because
		// enableBlending and enableAlphaTest do not propagate on their own.
		for (int i = 0, n = linkedToThis.size(); i < n; ++i)
			linkedToThis.get(i).updateFromLink();
	}

	// Invariant:	if 'isLinkedWithAnother' == true, 'link' must be not null.
	protected DrawingTool() {
		isLinkedWithAnother = false;
		link = null;
		linkedToThis = new ArrayList<DrawingTool>();

		mvMatrix = new Matrix44F();
		projMatrix = new Matrix44F();
		isBlendingEnabled = true;
		isAlphaTestEnabled = false;
	}

	// Invariant:	if 'isLinkedWithAnother' == true, 'link' must be not null.
	protected DrawingTool(DrawingTool link) {
		if (link == null)
			throw new ExceptionInInitializerError(
					"DrawingTool constructor: link is null.");
		if (link.isLinkedWithAnother)
			throw new ExceptionInInitializerError(
					"DrawingTool constructor: link is already linked to another.");
		if (link.linkedToThis == null)
			throw new ExceptionInInitializerError(
					"DrawingTool constructor: link.linkedToThis is null.");
		// The two classes must be related in either direction, for example the same class or one a
		// subclass of the other; unrelated DrawingTool subclasses are refused.
		if (!link.getClass().isInstance(this)
				&& !this.getClass().isInstance(link))
			throw new ExceptionInInitializerError(
					"DrawingTool constructor: link is not in the same hierarchy as this");
		isLinkedWithAnother = true;
		this.link = link;
		linkedToThis = null;

		// The same matrix objects are shared, not copied, so setting a matrix through either tool
		// changes it for the whole group, but only the tool that was called runs its update hook.
		mvMatrix = link.mvMatrix;
		projMatrix = link.projMatrix;

		link.linkedToThis.add(this);
		// Pulls the primary's current flags so the new tool starts out consistent with it.
		updateFromLink();
	}

	public void updateFromLink() {
		if (!isLinkedWithAnother)
			return;
		isAlphaTestEnabled = link.isAlphaTestEnabled;
		isBlendingEnabled = link.isBlendingEnabled;
	}

	@Override
	protected final void finalize() throws Throwable {
		// destroy runs when the tool is finalized, before the superclass finalizer.
		destroy();
		super.finalize();
	}

	abstract public void destroy();

	//---------------------------------------------------------------------------------------
	//	Error handling and state of engine
	//---------------------------------------------------------------------------------------

	public static enum BrushType {
		BRUSH, PENCIL
	}

	/**
	 * @return	true if error occurred during last performed operation
	 * @throws DrawingException
	 *            with text describing the error
	 */
	abstract public boolean isError() throws DrawingException;

	//---------------------------------------------------------------------------------------
	//	Colors
	//---------------------------------------------------------------------------------------

	final public boolean setColor(Color color) {
		return (color == null ? false : setColor(
				color.r(), color.g(), color.b(), color.a()));
	}

	final public boolean setClearColor(Color clearColor) {
		return (clearColor == null ? false : setClearColor(
				clearColor.r(), clearColor.g(), clearColor.b(), clearColor.a()));
	}

	//---------------------------------------------------------------------------------------
	//	Color buffer
	//---------------------------------------------------------------------------------------

	public boolean setColorMask(Color.BooleanMask mask) {
		if (mask == null) return false;
		// The array must have at least four entries, which are passed in order to the
		// four-argument setColorMask; a shorter one throws ArrayIndexOutOfBoundsException.
		final boolean m[] = mask.mask();
		if(m == null) return false;
		return setColorMask(m[0], m[1], m[2], m[3]);
	}

	//---------------------------------------------------------------------------------------
	//	Matrices
	//---------------------------------------------------------------------------------------

	protected final Matrix44F mvMatrix;
	protected final Matrix44F projMatrix;

	protected abstract boolean onProjectionMatrixUpdated();

	public final boolean setProjectionMatrix(Matrix44F projectionMatrix) {
		// The hook runs only if copying into the stored matrix succeeds, because the &&
		// short-circuits otherwise.
		return (projMatrix.set(projectionMatrix) && onProjectionMatrixUpdated());
	}

	public boolean resetProjectionMatrix() {
		return setProjectionMatrix(Matrix44F.IDENTITY_MATRIX);
	}

	protected abstract boolean onModelViewMatrixUpdated();

	public final boolean setModelViewMatrix(Matrix44F modelViewMatrix) {
		return (mvMatrix.set(modelViewMatrix) && onModelViewMatrixUpdated());
	}

	public boolean resetModelViewMatrix() {
		return setModelViewMatrix(Matrix44F.IDENTITY_MATRIX);
	}

	final public Matrix44F getModelViewMatrix() {
		// A copy is returned so callers cannot change the shared matrix behind the tool's back.
		return mvMatrix.clone();
	}

	final public Matrix44F getProjectionMatrix() {
		return projMatrix.clone();
	}

	//---------------------------------------------------------------------------------------
	//	Attributes
	//---------------------------------------------------------------------------------------

	abstract public boolean setBlendFunc(int srcFactor, int dstFactor);

	private boolean isBlendingEnabled = true;

	public void enableBlending(boolean bEnabled) {
		isBlendingEnabled = bEnabled;
	}

	public boolean isBlendingEnabled() {
		return isBlendingEnabled;
	}

	private boolean isAlphaTestEnabled = false;

	public void enableAlphaTest(boolean bEnabled) {
		isAlphaTestEnabled = bEnabled;
	}

	public boolean isAlphaTestEnabled() {
		return isAlphaTestEnabled;
	}
}
