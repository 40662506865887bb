package com.samsung.uieffect.popup;

/**
* Interface to load a image.
*
*/
public interface PopupImageLoader {
    /**
	* Updates a image for pop-up effect
	*/
	public void  updatePopupImage();
}
