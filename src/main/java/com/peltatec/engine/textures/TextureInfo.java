package com.peltatec.engine.textures;

/**
 * Immutable pixel dimensions of a texture. The constructor stores the values unchecked, so zero or
 * negative sizes pass through unchanged.
 */
public final class TextureInfo {

	private final int widthInPixels;
	private final int heightInPixels;

	public TextureInfo(int _widthPixels, int _heightPixels) {
		widthInPixels = _widthPixels;
		heightInPixels = _heightPixels;
	}

	/**
	 * Copy constructor.
	 */
	public TextureInfo(TextureInfo other) {
		this.widthInPixels = other.widthInPixels;
		this.heightInPixels = other.heightInPixels;
	}

	/**
	 * Returns the width in pixels of this texture.
	 */
	public final int getWidthInPixels() {
		return widthInPixels;
	}

	/**
	 * Returns the height in pixels of this texture.
	 */
	public final int getHeightInPixels() {
		return heightInPixels;
	}

}
