package com.peltatec.engine.textures;

import android.graphics.Bitmap;

import com.peltatec.engine.base.DrawingTool;
import com.peltatec.engine.definitions.IDrawingTool;
import com.peltatec.math.Util;
import com.peltatec.util.RawDataBitmap;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the textures loaded into GL and maps application-unique ids to them. Ids of deleted textures are reused.
 */
public class TextureManager {
	
	/**
	 * A "negative" (and by default, invalid) texture Id. Used when you have no texture loaded.
	 */
	public static final int INVALID_ID = -1;

	/**
	 * Maps each application id returned by addTexture to its GL texture. -1 is never stored as a
	 * key.
	 */
	protected final HashMap<Integer, LoadedTexture> texturesList = new HashMap<Integer, LoadedTexture>();

	/**
	 * Ids released by deleteTexture wait here and are handed out again before any new id is made.
	 */
	private final ConcurrentLinkedQueue<Integer> reusableIds = new ConcurrentLinkedQueue<Integer>();

	/**
	 * A queued reusable id comes first. Otherwise the current map size is used, e.g. with ids 0, 1
	 * and 2 stored and nothing freed, the next id is 3.
	 */
	protected final int genNewId() {
		Integer val = reusableIds.poll();

		if (val == null)
			return texturesList.size();

		return val;
	}

	/**
	 * Adds a new texture given its dimensions and raw data to the application, which is something like opening a new texture for read.
	 * 
	 * @param dt
	 *            The IDrawingTool which supports communication between the GL+(which resides in the Native part of the android system)
	 *            Java engine. This is the engine's interface to the native GL.
	 * @param _bitmap
	 *            The bitmap with the actual texel data
	 * @param _generateMipmaps
	 *            A flag which denotes wether mipmaps have to be generated for this texture.
	 * @return The application-unique id of this texture, or -1 if adding the texture failed.
	 */
	public int addTexture(DrawingTool dt, Bitmap _bitmap, boolean _generateMipmaps) throws IDrawingTool.DrawingException {
		// -1 equals INVALID_ID. It is returned when dt is null or the texture could not be
		// created.
		int textureId = -1;
		if (dt != null) {
			final LoadedTexture texture = createTextureFromBitmapObject(dt, _bitmap, _generateMipmaps);
			if (texture != null) {
				// The id is drawn only after the GL texture exists, so a failed load never
				// consumes a reusable id.
				final Integer id = new Integer(genNewId());
				this.texturesList.put(id, texture);

				textureId = id.intValue();
			}
		} 

		return textureId;
	}
        
        /**
         * Same rules as the Bitmap overload, for a RawDataBitmap source.
         */
        public int addTexture(DrawingTool dt, RawDataBitmap _bitmap, boolean _generateMipmaps) throws IDrawingTool.DrawingException {
		int textureId = -1;
		if(dt != null) {
			LoadedTexture texture = createTextureFromBitmapObject(dt, _bitmap, _generateMipmaps);
			if(texture != null) {
				Integer id = new Integer(genNewId());
				this.texturesList.put(id, texture);
				
				textureId = id.intValue();
			}
		}
		
		return textureId;
	}

	/**
	 * Removes the texture from the application's list and also calls the dt.deleteTexture(), which removes it from the gl space.
	 * 
	 * @param dt
	 *            The IDrawingTool which supports communication between the GL+(which resides in the Native part of the android system)
	 *            Java engine. This is the engine's interface to the native GL.
	 * @param _id
	 *            The application-unique id of this texture
	 * @return <code>true</code> if the texture was deleted successfully, <code>false</code> otherwise.
	 */
	public boolean deleteTexture(DrawingTool dt, int _id) throws IDrawingTool.DrawingException {
		boolean deleted = false;
		if (dt != null) {
			final Integer id = new Integer(_id);
			LoadedTexture t = texturesList.get(id);
			if (t != null) {
				// The id is removed and queued for reuse before the GL delete runs, so it is
				// recycled even when dt.deleteTexture returns false.
				texturesList.remove(id); // Remove it from the hash map
				this.reusableIds.add(new Integer(_id));

				if (dt.deleteTexture(t.getGLTextureId())) {
					deleted = true;
				}
			}
		}

		return deleted;
	}

	/**
	 * Deletes all the textures held by this manager.
	 * 
	 * @param dt
	 *            The IDrawingTool which supports communication between the GL+(which resides in the Native part of the android system)
	 *            Java engine. This is the engine's interface to the native GL.
	 * @return <code>true</code> if no errors, <code>false</code> otherwise.
	 */
	public boolean deleteAllTextures(DrawingTool dt) throws IDrawingTool.DrawingException {
		boolean retVal;
		if (dt == null) {
			retVal = false;
		} else {
			retVal = true;

			Set<Integer> keyset = texturesList.keySet();
			// The keys are copied first because deleteTexture removes entries from the map.
			// Removing them while iterating the live key set would throw
			// ConcurrentModificationException.
			Object[] keys = keyset.toArray();
			for (int i = 0; i < keys.length; ++i) {
				// &= keeps the loop going after a failure, so every texture is attempted. An empty
				// manager returns true.
				retVal &= deleteTexture(dt, ((Integer)keys[i]).intValue());
			}
		}

		return retVal;
	}

	/**
	 * Gets the LoadedTexture object with this id.
	 * 
	 * @param _id
	 *            The application-unique id of this texture
	 * @return the LoadedTexture object with the information for this texture, or null if the texture was not found.
	 */
	public LoadedTexture getLoadedTexture(int _id) {

		// Any other unknown id falls through to the map lookup and yields null.
		if (_id == TextureManager.INVALID_ID) {
			return null;
		}

		final Integer id = new Integer(_id);
		return texturesList.get(id);
	}

	/**
	 * Gets the TextureInfo object with this id, which has info on the dimensions of the texture. Returns null for INVALID_ID.
	 */
	public TextureInfo getTextureInfo(int _id) {

		// Callers must pass INVALID_ID or an id that is currently stored.
		if (_id == TextureManager.INVALID_ID) {
			return null;
		}

		final Integer id = new Integer(_id);
		return texturesList.get(id).getTextureInfo();
	}

	/**
	 * Loads a bitmap into the Application's list and also calls the IDrawingTool to add it to the GL space.
	 * 
	 * @param dt
	 *            The IDrawingTool which supports communication between the GL+(which resides in the Native part of the android system)
	 *            Java engine. This is the engine's interface to the native GL.
	 * @param _bitmap
	 *            The bitmap image file of the texture.
	 * @param _genMipmaps
	 *            A flag which denotes wether mipmaps have to be generated for this texture.
	 * @return an LoadedTexture object or null if loading failed.
	 */
	protected static final LoadedTexture createTextureFromBitmapObject(DrawingTool dt, Bitmap _bitmap, boolean _genMipmaps) throws IDrawingTool.DrawingException {
		// Returns null for a null tool or bitmap, a bitmap with a zero side, a failed rescale, or
		// a GL id of -1.
		LoadedTexture texture = null;

		if (dt != null && _bitmap != null) {

			int widthPixelsActual = _bitmap.getWidth();
			int heightPixelsActual = _bitmap.getHeight();

			if (widthPixelsActual >= 1 && heightPixelsActual >= 1) {

				Bitmap textureBitmap = _bitmap;
				boolean bitmapNeedsRecycling = false;

				// Each side is replaced by Util.getNext2Power of itself. A scaled copy is made
				// only when at least one side changes.
				if (dt.needs2PowerNImages()) {
					int widthPixelsNearest2Power = Util.getNext2Power(widthPixelsActual);
					int heightPixelsNearest2Power = Util.getNext2Power(heightPixelsActual);
					boolean resize = ( (widthPixelsNearest2Power != widthPixelsActual) || (heightPixelsActual != heightPixelsNearest2Power) );

					if (resize) {
						final int usedWidth = widthPixelsNearest2Power;
						final int usedHeight = heightPixelsNearest2Power;

						// The scaled copy belongs to this method. The caller's bitmap is never
						// modified or recycled.
						textureBitmap = Bitmap.createScaledBitmap(_bitmap, usedWidth, usedHeight, true);

						if(textureBitmap == null)
							return texture;

						// Do not recycle, this was given and the user can reuse it!

						widthPixelsActual = textureBitmap.getWidth();
						heightPixelsActual = textureBitmap.getHeight();

						bitmapNeedsRecycling = true;
					}
				}

				// Only the scaled copy is recycled, and only once add2dTexture has returned or
				// thrown.
				int texId;
				try {
					texId = dt.add2dTexture(textureBitmap, _genMipmaps);
				} finally {
				if (bitmapNeedsRecycling) {
					textureBitmap.recycle();
				}

				}

				if (texId != -1) {
					// Stores the dimensions of the bitmap actually uploaded, which may be the
					// rescaled ones.
					texture = new LoadedTexture(texId, widthPixelsActual, heightPixelsActual);
				}
			}
		}

		return texture;
	}
            
        /**
         * RawDataBitmap counterpart of the Bitmap overload, with the same resize, recycle and null
         * rules.
         */
        protected static final LoadedTexture createTextureFromBitmapObject(DrawingTool dt, RawDataBitmap _bitmap, boolean _genMipmaps) throws IDrawingTool.DrawingException {
		LoadedTexture texture = null;

		if (dt != null && _bitmap != null) {

			int widthPixelsActual = _bitmap.getWidth();
			int heightPixelsActual = _bitmap.getHeight();

			if (widthPixelsActual >= 1 && heightPixelsActual >= 1) {

				RawDataBitmap textureBitmap = _bitmap;
				boolean bitmapNeedsRecycling = false;

				if (dt.needs2PowerNImages()) {
					int widthPixelsNearest2Power = Util.getNext2Power(widthPixelsActual);
					int heightPixelsNearest2Power = Util.getNext2Power(heightPixelsActual);
					boolean resize = ( (widthPixelsNearest2Power != widthPixelsActual) || (heightPixelsActual != heightPixelsNearest2Power) );

					if (resize) {
						final int usedWidth = widthPixelsNearest2Power;
						final int usedHeight = heightPixelsNearest2Power;

						textureBitmap = RawDataBitmap.createScaledBitmap(_bitmap, usedWidth, usedHeight, true);

						if(textureBitmap == null)
							return texture;

						// Do not recycle, this was given and the user can reuse it!

						widthPixelsActual = textureBitmap.getWidth();
						heightPixelsActual = textureBitmap.getHeight();

						bitmapNeedsRecycling = true;
					}
				}

				int glTexId;
				try {
					glTexId = dt.add2dTexture(textureBitmap, _genMipmaps);
				} finally {
				
				if (bitmapNeedsRecycling) {
					textureBitmap.recycle();
				}

				}

				if (glTexId != -1) {
					texture = new LoadedTexture(glTexId, widthPixelsActual, heightPixelsActual);
				}
			}
		}

		return texture;
	}

	@Override
	public String toString() {
		return "texturesList=" + texturesList + "\n reusable ids = " + this.reusableIds;
	}

    /**
     * Unlike getLoadedTexture there is no INVALID_ID check. It still returns null for -1, since -1
     * is never a key.
     */
    public LoadedTexture getTexture(int id) {
        return this.texturesList.get(new Integer(id));
    }
	
}
