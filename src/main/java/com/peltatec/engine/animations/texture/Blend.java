/*
 * Animates a colour by building a mask that moves from one stored colour to another over the
 * animation's fraction, then combining that mask into a colour the caller passes in. ChannelMask
 * picks which channels the from and to values land in, and BlendMode picks whether the mask is
 * combined with the incoming colour or replaces it. The channel mask is applied when the values
 * are set, so changing it later does not rebuild the colours already stored.
 */
package com.peltatec.engine.animations.texture;

import com.peltatec.engine.animations.ModelAnimation;
import com.peltatec.util.Color;

public class Blend extends ModelAnimation {

	/**
	 * Puts the value into the named channels and 1 into the others; for example G with 0.5 gives
	 * (1, 0.5, 1). Only RGBA sets alpha explicitly.
	 */
	public static enum ChannelMask {
		R {
			@Override
			protected Color maskFromClampedVal(float blendingVal) {
				return new Color(blendingVal, 1, 1);
			}
		},
		G {
			@Override
			protected Color maskFromClampedVal(float blendingVal) {
				return new Color(1, blendingVal, 1);
			}
		},
		B {
			@Override
			protected Color maskFromClampedVal(float blendingVal) {
				return new Color(1, 1, blendingVal);
			}
		},
		RG {
			@Override
			protected Color maskFromClampedVal(float blendingVal) {
				return new Color(blendingVal, blendingVal, 1);
			}
		},
		GB {
			@Override
			protected Color maskFromClampedVal(float blendingVal) {
				return new Color(1, blendingVal, blendingVal);
			}
		},
		BR {
			@Override
			protected Color maskFromClampedVal(float blendingVal) {
				return new Color(blendingVal, 1, blendingVal);
			}
		},
		RGB {
			@Override
			protected Color maskFromClampedVal(float blendingVal) {
				return new Color(blendingVal, blendingVal, blendingVal);
			}
		},
		RGBA {
			@Override
			protected Color maskFromClampedVal(float blendingVal) {
				return new Color(blendingVal, blendingVal, blendingVal,
						blendingVal);
			}
		};

		/**
		 * Runs the value through Color.clamped before any constant builds its mask, so the
		 * constants only ever see clamped input.
		 */
		final protected Color mask(float blendingVal) {
			return maskFromClampedVal(Color.clamped(blendingVal));
		}

		protected abstract Color maskFromClampedVal(float blendingVal);

	}

	public static enum BlendMode {
		BLEND {
			@Override
			protected Color blended(Color origColor, Color mask) {
				return origColor.maskedWith(mask);
			}
		},
		REPLACE {
			@Override
			protected Color blended(Color origColor, Color mask) {
				return mask.clone();
			}
		};

		protected abstract Color blended(Color origColor, Color mask);
	}

	/**
	 * Both enum fields start non-null and their setters ignore null, so animate and the value
	 * setters always have a mode and a mask to use.
	 */
	private BlendMode mode = BlendMode.BLEND;
	private ChannelMask channelMask = ChannelMask.RGBA;
	final protected Color fromBlendColor = Color.WHITE.clone();
	final protected Color toBlendColor = Color.WHITE.clone();

	public Blend() {
	}

	public Blend(Blend other) {
		super(other);
		if (!_set(other))
			throw new ExceptionInInitializerError(
					"Blend copy constructor: failed to data copy");
	}

	@Override
	public Blend clone() {
		return new Blend(this);
	}

	protected boolean set(Blend other) {
		if (!(super.set(other) && _set(other)))
			return false;
		return true;
	}

	private boolean _set(Blend other) {
		mode = other.mode;
		channelMask = other.channelMask;
		if (!fromBlendColor.set(other.fromBlendColor))
			return false;
		if (!toBlendColor.set(other.toBlendColor))
			return false;
		return true;
	}

	public boolean animate(float time, Color blendColor) {
		float fraction = getFraction(time);
		if (Float.isNaN(fraction)) return true;	// blend is inactive at this time

		// The mask is combined with the incoming blendColor and the result overwrites blendColor,
		// so under BLEND the value after the call depends on the value before it.
		Color mask = Color.interpolated(fromBlendColor, toBlendColor, fraction);
		return blendColor.set(mode.blended(blendColor, mask));
	}

	final public boolean setFromValue(float fromVal) {
		return (Float.isNaN(fromVal) ? false : fromBlendColor
				.set(channelMask.mask(fromVal)));
	}

	final public boolean setToValue(float toVal) {
		return (Float.isNaN(toVal) ? false : toBlendColor.set(channelMask
				.mask(toVal)));
	}

	/**
	 * Both values are checked for NaN before anything is written, but if setting the from colour
	 * fails the to colour is not attempted, and if only the to colour fails the from colour has
	 * already changed.
	 */
	final public boolean setFromToValues(float fromVal, float toVal) {
		return ((Float.isNaN(fromVal) || Float.isNaN(toVal)) ? false
				: (fromBlendColor.set(channelMask.mask(fromVal)) && toBlendColor
						.set(channelMask.mask(toVal))));
	}

	/**
	 * Reads back alpha only, so it matches the value passed to the setters when the channel mask
	 * is RGBA.
	 */
	final public float getFromValue() {
		return fromBlendColor.a();
	}

	final public float getToValue() {
		return toBlendColor.a();
	}

	final public BlendMode getMode() {
		return mode;
	}

	final public void setMode(BlendMode mode) {
		if (mode != null)
			this.mode = mode;
	}

	public ChannelMask getChannelMask() {
		return channelMask;
	}

	final public void setChannelMask(ChannelMask channelMask) {
		if (channelMask != null)
			this.channelMask = channelMask;
	}
}
