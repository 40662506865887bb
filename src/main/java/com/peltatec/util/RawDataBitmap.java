/*
 * Holds uncompressed pixel data of a fixed format and size in a ByteBuffer obtained from MemAlloc.
 * The constructor checks its arguments and works out the byte size from width, height and bytes
 * per pixel. It then copies exactly that many bytes from the given array, starting at the offset,
 * and any failure throws ExceptionInInitializerError.
 */
package com.peltatec.util;

import com.peltatec.util.android.MemAlloc;

import java.nio.ByteBuffer;

public class RawDataBitmap
{
    public enum Format {
        RGB{ @Override public int bytesPerPixel()  { return 3; } },
        RGBA{ @Override public int bytesPerPixel() { return 4; } };
        public abstract int bytesPerPixel();
    }

    /**
     * Stays null when the size is zero and is set to null by recycle. Since put advances the
     * position and nothing rewinds it, the buffer's position sits after the copied bytes.
     */
    private ByteBuffer backingBuffer;
    private final Format fmt;
    private final int w, h, numPixels, sizeInBytes;

    private boolean _setData(final byte[] pixels, final int offset)
    {
        final boolean ok;
        // A null array or a negative offset returns false, which the constructor turns into an
        // exception. An array with fewer than sizeInBytes bytes past the offset throws here.
        // Example: 4 by 2 RGBA needs 32 bytes, so a 40-byte array allows an offset of at most 8.
        if( (pixels==null) || offset<0 )
            ok=false;
        else if (( ok = ((pixels.length-offset)>=sizeInBytes) )==false)
            throw new ExceptionInInitializerError("RawDataBitmap constructor: the data passed is inadequate!");
        else {
            if (sizeInBytes>0) {
                (backingBuffer = MemAlloc.getNewByteBuffer(sizeInBytes)).put(pixels, offset, sizeInBytes);
            }
        }
        return ok;
    }

    //  public members
    public RawDataBitmap(final byte[] pixels, final int offset, final Format fmt, final int width, final int height)
    {
        if( null==fmt || width< 0 || height<0)
            throw new ExceptionInInitializerError("RawDataBitmap constructor: improper arguments!");
        this.fmt=fmt;
        this.w=width;
        this.h=height;
        this.numPixels=w*h;
        int bytesPP=fmt.bytesPerPixel();
        // Example: RGB at 10 by 10 gives 100 pixels times 3, which is 300 bytes. A zero width or
        // height gives 0 bytes and no buffer.
        this.sizeInBytes=numPixels*bytesPP;

        // _setData either returns true, or returns false so that this branch throws, or throws
        // itself when the data is too short.
        if(_setData(pixels, offset));
        else throw new ExceptionInInitializerError("RawDataBitmap constructor: the input color-data is improper");
    }

    public RawDataBitmap(final byte[] pixels, final Format fmt, final int width, final int height){
        this(pixels, 0, fmt, width, height);
    }

    public Format getFormat() { return fmt; }
    public int getWidth() { return w; }
    public int getHeight(){ return h; }
    public int bytesPerPixel() { return fmt.bytesPerPixel(); }
    public int sizeInBytes() { return sizeInBytes; }
    public ByteBuffer internalBuffer() { return backingBuffer; }
    public boolean recycle() {
        // Only drops the buffer reference and always returns true. Width, height, format and
        // sizeInBytes keep their values.
        if (sizeInBytes>0) backingBuffer = null;
        return true;
    }

    /** Scaling is not implemented; always returns null. */
    public static RawDataBitmap createScaledBitmap(final RawDataBitmap src, final int dstWidth, final int dstHeight, final boolean filter)
    {
        RawDataBitmap scaledBitmap=null;

        return scaledBitmap;
    }

}
