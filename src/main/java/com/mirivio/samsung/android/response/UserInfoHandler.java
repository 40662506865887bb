/*
 * Collects the user identifier and key from a response into a caller-supplied map, under the keys
 * UserID and UserKey. Flags set by startTag and cleared by endTag decide which text is stored, and
 * getResult returns the same map the caller passed in.
 */
package com.mirivio.samsung.android.response;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserInfoHandler extends BaseResponseHandler implements ResultHandler<HashMap<String, String>> {
	HashMap<String, String> userMap;
	boolean inUser;
	boolean inUserKey;
	boolean inUserId;	
	
	public UserInfoHandler(HashMap<String, String> userMap) {
		this.userMap = userMap;
	}
	
	@Override
	protected void handleText() {
		super.handleText();
		// A repeated element overwrites the earlier value, since put replaces the existing entry.
		if (inUserId) {
			userMap.put("UserID", textBuffer.toString());
		} else if (inUserKey) {
			userMap.put("UserKey", textBuffer.toString());
		}
	}

	@Override
	protected void endTag(String uri, String localName, String qName)
			throws SAXException {
		super.endTag(uri, localName, qName);
		if (localName.equals("UserKey")) {
			inUserKey = false;
		} else if (localName.equals("UserID")) {
			inUserId = false;
		}
	}

	@Override
	protected void startTag(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		super.startTag(uri, localName, qName, attrs);
		if (localName.equals("UserKey")) {
			inUserKey = true;
		} else if (localName.equals("UserID")) {
			inUserId = true;
		}
	}

	@Override
	public HashMap<String, String> getResult() {
		return userMap;		
	}
}
