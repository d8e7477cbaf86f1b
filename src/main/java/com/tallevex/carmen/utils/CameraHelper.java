/*
 * A SurfaceView that runs a legacy android.hardware.Camera preview and captures a still. Preview
 * starts when the surface is created, and the camera is released when the surface is destroyed.
 * safeToTakePicture is set true by each preview frame or by setIsSafeToTakePicture and cleared by
 * a capture, and it gates takePicture. The JPEG bytes go to PostSnapTask, which rotates them per
 * EXIF orientation, mirrors them for the front camera and writes LRMoment.jpg to private storage.
 * It then reports to the listener on the main thread, so the listener must be set before
 * takePicture.
 */
package com.tallevex.carmen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.tallevex.carmen.backend.OnPostProcessingMomentPictureListener;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraHelper extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback,
        Camera.ShutterCallback, Camera.PreviewCallback {
    private static final String TAG = CameraHelper.class.getSimpleName();
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean safeToTakePicture;
    private final Context context;
    private boolean isFrontFacingCamera;
    private OnPostProcessingMomentPictureListener onPostProcessingMomentPictureListener;

    /**
     * Create a new instance of CameraPreview and add a SurfaceHolder.Callback and set the surface type
     *
     * @param context the context of the application
     * @param camera  the @{link Camera} object
     * @param flip    if the camera should be flipped
     */
    public CameraHelper(final Context context, final Camera camera, final boolean flip, final int cameraID) {
        super(context);
        // PostSnapTask uses this application context for openFileOutput.
        this.context = context.getApplicationContext();
        this.mCamera = camera;
        // init SurfaceHolder
        this.mHolder = getHolder();
        this.mHolder.addCallback(this);
        safeToTakePicture = false;
        // Every preview frame now calls onPreviewFrame, which reopens the capture gate; camera
        // must be non-null here.
        mCamera.setPreviewCallback(this);
        // True only when cameraID equals the CAMERA_FACING_FRONT constant; PostSnapTask uses it to
        // decide on mirroring.
        isFrontFacingCamera = (cameraID == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d(TAG,"surfaceCreated called!");
        mHolder = holder;
        if (mCamera != null) {
            try {
                // A preview display can only be attached once the surface exists. If that fails,
                // the camera is released and nulled so that later calls skip it.
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();

            } catch (final IOException exception) {
                mCamera.release();
                mCamera = null;
                //TODO: add more exception handling logic here
            }
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.d(TAG,"surfaceDestoryed called!");
        if (mCamera != null) {
            // Preview is stopped and the frame callback cleared before release, so no frame
            // arrives for a released camera.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;

        }
    }

    /**
     * Restarts preview on the last holder, for example after onPictureTaken stopped it;
     * IOException is ignored.
     */
    public void reset() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Release the {@link Camera} instance
     */
    public void release() {
        if (null != mCamera) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * @return camera
     */
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Opens the gate without waiting for the next preview frame.
     */
    public void setIsSafeToTakePicture() {
        safeToTakePicture = true;
    }

    /**
     * take a picture
     */
    public void takePicture() {
        // Capture goes ahead only with a live camera and an open gate. Otherwise the listener is
        // told at once that the capture failed.
        if (mCamera != null && safeToTakePicture == true) {
            safeToTakePicture = false;
            // The arguments are the shutter callback, no raw callback and the JPEG callback, so
            // onPictureTaken receives compressed bytes.
            mCamera.takePicture(this, null, this);
        } else {
            onPostProcessingMomentPictureListener.onMomentPictureFailed();
        }
    }

    /**
     * handle the captured picture data
     */
    @Override
    public void onPictureTaken(final byte[] data, final Camera camera) {
        Log.d(TAG, "onPictureTaken");
        // The gate stays shut, and stopping preview means no preview frame reopens it until reset
        // restarts preview.
        safeToTakePicture = false;
        if (null != camera) {
            camera.stopPreview();
        }
        // Decoding, transforming and writing run off the UI thread in the AsyncTask.
        new PostSnapTask().execute(data);
    }

    @Override
    public void onShutter() {
        Log.d(TAG, "onShutter");
    }

    /**
     * a class for rotating, mirroring and saving the captured image
     */
    private final class PostSnapTask extends AsyncTask<byte[], Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(final byte[]... datas) {
            final byte[] data = datas[0];
            final Bitmap realImage = BitmapFactory.decodeByteArray(datas[0], 0, datas[0].length);
            Matrix rotateMatrix = new Matrix();
            Bitmap rotatedBitmap = null;
            try {
                // The EXIF orientation is read from the same JPEG bytes; any exception while
                // reading leaves rotateMatrix at identity and the image unrotated.
                final ExifIFD0Directory directory = ImageMetadataReader
                        .readMetadata(new ByteArrayInputStream(data))
                        .getFirstDirectoryOfType(ExifIFD0Directory.class);
                if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                    // Rotate-180, rotate-90 and rotate-270 give 180, 90 and -90 degrees. The
                    // flip-vertical, transpose and transverse values reuse those angles with no
                    // mirroring. Any other value keeps identity.
                    switch (directory.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotateMatrix.setRotate(180f);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotateMatrix.setRotate(90f);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotateMatrix.setRotate(-90f);
                            break;
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                            rotateMatrix.setRotate(180f);
                            break;
                        case ExifInterface.ORIENTATION_TRANSPOSE:
                            rotateMatrix.setRotate(90f);
                            break;
                        case ExifInterface.ORIENTATION_TRANSVERSE:
                            rotateMatrix.setRotate(-90f);
                            break;
                    }
                }
            } catch (final Exception ignore) {

            }
            // A new bitmap is made only when a rotation was set, with filtering on for the rotated
            // pixels.
            if (!rotateMatrix.isIdentity()) {
                rotatedBitmap = Bitmap.createBitmap(realImage, 0, 0,
                        realImage.getWidth(), realImage.getHeight(), rotateMatrix,
                        true);
            }
            // Mirroring scales x by -1 and is applied after any rotation. It uses the rotated
            // bitmap if there is one, otherwise the decoded original.
            if (isFrontFacingCamera) {
                if (rotatedBitmap != null) {
                    Matrix transformMatrix = new Matrix();
                    transformMatrix.preScale(-1.0f, 1.0f);
                    rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0,
                            rotatedBitmap.getWidth(), rotatedBitmap.getHeight(),
                            transformMatrix, false);
                } else {
                    Matrix transformMatrix = new Matrix();
                    transformMatrix.preScale(-1.0f, 1.0f);
                    rotatedBitmap = Bitmap.createBitmap(realImage, 0, 0,
                            realImage.getWidth(), realImage.getHeight(),
                            transformMatrix, false);
                }
            }
            try {
                // MODE_PRIVATE overwrites the same file in the app's internal files directory on
                // every capture.
                final FileOutputStream momentPicOutputFileStream = context.openFileOutput(
                        "LRMoment.jpg", Context.MODE_PRIVATE);
                if (rotatedBitmap != null) {
                    // Quality 70 on the 0–100 JPEG scale.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, momentPicOutputFileStream);
                } else {
                    realImage.compress(Bitmap.CompressFormat.JPEG, 70, momentPicOutputFileStream);
                }
                momentPicOutputFileStream.close();
            } catch (final IOException e) {
                // A write failure is only logged; the task still returns a bitmap and
                // onPostExecute still runs.
                Log.d(TAG, "Image saving after rotation error: " + e.getMessage());
            } finally {
                Log.d(TAG, "Finally cleaning up created bit maps");
            }

            // Returns the last transformed bitmap, or the decoded original if no transform was
            // applied.
            return rotatedBitmap == null ? realImage : rotatedBitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            super.onPostExecute(result);
            // Runs on the main thread: first the saved-file notice, then the bitmap itself.
            onPostProcessingMomentPictureListener.onMomentPictureSaved();
            onPostProcessingMomentPictureListener.onProfilePictureSaved(result);
            Log.d(TAG, "#########Result: Image post-snap procession: ");
        }
    }

    @Override
    public void onPreviewFrame(final byte[] bytes, final Camera camera) {
        // Each frame marks the camera ready, which is what normally lets takePicture proceed.
        safeToTakePicture = true;
    }

    /**
     * set listener
     *
     * @param onPostProcessingMomentPictureListener OnPostProcessingMomentPictureListener
     */
    public void setOnPostProcessingMomentPictureListener(final OnPostProcessingMomentPictureListener onPostProcessingMomentPictureListener) {
        this.onPostProcessingMomentPictureListener = onPostProcessingMomentPictureListener;
    }
}
