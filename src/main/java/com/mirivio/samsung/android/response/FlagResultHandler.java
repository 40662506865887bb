/*
 * Parses a response only for success: getResult is true when no errors were collected.
 */
package com.mirivio.samsung.android.response;

public class FlagResultHandler extends BaseResponseHandler implements ResultHandler<Boolean> {

	@Override
	public Boolean getResult() {
		return !getErrorCollector().hasEntries();
	}
}
