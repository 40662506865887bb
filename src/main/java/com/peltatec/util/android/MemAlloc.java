package com.peltatec.util.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Buffers for GL pointers: direct and in the platform's native byte order, as GL reads them.
 */
public final class MemAlloc {

	private MemAlloc() {
	}

	public static ByteBuffer getNewByteBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public static FloatBuffer getNewDirectFloatBuffer(int floats) {
		return getNewByteBuffer(floats * 4).asFloatBuffer();
	}

	public static ShortBuffer getNewDirectShortBuffer(int shorts) {
		return getNewByteBuffer(shorts * 2).asShortBuffer();
	}
}
