package com.peltatec.engine.textures;

/**
 * A texture held by the GL context: its GL id, its size in pixels and the part of it that is
 * drawn. Texture coordinates become offset + scale * coordinate, so the defaults (offset 0,
 * scale 1) draw the whole texture.
 */
public class LoadedTexture {

	private final int glTextureId;
	private final TextureInfo info;
	private float offsetX = 0f, offsetY = 0f;
	private float scaleX = 1f, scaleY = 1f;

	public LoadedTexture(int _glTextureId, int _widthPixels, int _heightPixels) {
		glTextureId = _glTextureId;
		info = new TextureInfo(_widthPixels, _heightPixels);
	}

	public final int getGLTextureId() {
		return glTextureId;
	}

	public final TextureInfo getTextureInfo() {
		return info;
	}

	public final int getWidthPixels() {
		return info.getWidthInPixels();
	}

	public final int getHeightPixels() {
		return info.getHeightInPixels();
	}

	public final float getOffsetX() {
		return offsetX;
	}

	public final float getOffsetY() {
		return offsetY;
	}

	public final float getScaleX() {
		return scaleX;
	}

	public final float getScaleY() {
		return scaleY;
	}

	public final void setOffsetX(float x) {
		offsetX = x;
	}

	public final void setOffsetY(float y) {
		offsetY = y;
	}

	public final void setScaleX(float x) {
		scaleX = x;
	}

	public final void setScaleY(float y) {
		scaleY = y;
	}
}
