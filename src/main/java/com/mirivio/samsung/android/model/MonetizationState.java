/*
 * Maps monetization states to the integer codes 0 to 5, in declaration order, and back.
 */
package com.mirivio.samsung.android.model;

import java.io.Serializable;

public enum MonetizationState implements Serializable {
	NotMonetized,
	Unlocked,
	Purchased,
	Locked,
	NotPurchased,
	Owner;
	
	public static MonetizationState fromCode(int code) {
		MonetizationState state;
		switch (code) {
		case 0: state = NotMonetized; break;
		case 1: state = Unlocked; break;
		case 2: state = Purchased; break;
		case 3: state = Locked; break;
		case 4: state = NotPurchased; break;
		case 5: state = Owner; break;
		// Unknown codes become NotMonetized, so fromCode(9).toCode() gives 0 rather than 9.
		default: state = NotMonetized; break;
		}
		return state;
	}
	
	public int toCode() {
		// NotMonetized has no case below and keeps this 0.
		int i = 0;
		switch (this) {
		case Unlocked: i = 1; break;
		case Purchased: i = 2; break;
		case Locked: i = 3; break;
		case NotPurchased: i = 4; break;
		case Owner: i = 5; break;
		}
		return i;
	}
}
