package com.tallevex.carmen.backend;

import android.graphics.Bitmap;

/**
 * listener for async operations to inform consumer
 *
 */
public interface OnPostProcessingMomentPictureListener {

    /** Listener callback for successful save of the moment picture
     *
     */
    void onMomentPictureSaved();

    /** listener callback for failed image processing of the given image
     */
    void onMomentPictureFailed();

    /** Listener callback for successfully for the saved thumbnail
     *  @param thumbnail - bitmap of the uploading thumbnail
     */
    void onProfilePictureSaved(Bitmap thumbnail);
}
