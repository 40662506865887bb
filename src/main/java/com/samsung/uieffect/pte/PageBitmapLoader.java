package com.samsung.uieffect.pte;

/**
 * Supplies the page bitmaps of the page-turn views. The view calls it when a turn has finished
 * and when its surface needs the current pages again; the loader answers by handing the view new
 * bitmaps (setPageBitmaps) and returns whether it could.
 */
public interface PageBitmapLoader {

    Boolean toNextPage();

    Boolean toPrevPage();

    Boolean updatePage();
}
