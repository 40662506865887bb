/*
 * Callback that receives a volume id, its progress and a type code.
 */
package com.mirivio.samsung.android.download;

public interface ProgressListener
{
   
   void onProgress(String volumeId, int progress, int type);
   
}
