/*
 * A SurfaceView that previews a camera2 CameraDevice. Each time the surface changes size it
 * replaces a one-image JPEG ImageReader with one of the new width and height. If a device is held,
 * it then opens a capture session over both the reader and the surface and starts a repeating
 * preview request with continuous-picture autofocus. Reader, session and preview callbacks are
 * posted to mBackgroundHandler. onMeasure trims the view to the ratio given to setAspectRatio.
 * release closes the device and stopBackgroundThread ends the handler thread.
 */
package com.tallevex.carmen.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tallevex.carmen.backend.OnPostProcessingMomentPictureListener;

import java.util.Arrays;

public class Camera2helper extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = Camera2helper.class.getSimpleName();
    private SurfaceHolder surfaceHolder;
    private ImageReader imageReader;
    private int mRatioWidth;
    private int mRatioHeight;
    private CameraDevice cameraDevice;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private ImageReader.OnImageAvailableListener onImageAvailableListener;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession mCaptureSession;

    /**
     * Maps each Surface rotation constant to a degree value; for example, ROTATION_0 maps to 90
     * and ROTATION_90 maps to 0.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Creates a new {@link Camera2helper}.
     */
    protected Camera2helper(Context context) {
        super(context);
        
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        Log.d(TAG,"surfaceCreated called!");
        // createPreviewRequest reads this holder's surface, so it must be stored before
        // surfaceChanged can build a session.
        this.surfaceHolder = surfaceHolder;

    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.d(TAG,"surfaceDestoryed called!");
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // The old reader is closed before it is replaced, and the new one allows only one image to
        // be acquired at a time.
        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
        // If mBackgroundHandler is null, ImageReader delivers images on the calling thread's
        // looper instead.
        imageReader.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler);
        if (cameraDevice != null) {
            createPreviewRequest();
        }

    }

    public void release() {
        if (null != cameraDevice) {
            cameraDevice.close();
            // Nulling the field makes getCamera return null and makes a late onConfigured return
            // early.
            cameraDevice = null;
        }
    }


    public CameraDevice getCamera() {
        return cameraDevice;
    }

    public void setOnPostProcessingMomentPictureListener(final OnPostProcessingMomentPictureListener onPostProcessingMomentPictureListener) {

    }

    private void createPreviewRequest() {
        // Here, we create a CameraCaptureSession for camera preview.
        try {
            mPreviewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Only the preview surface is a target of the repeating request, so the reader
            // receives no frames from preview.
            mPreviewRequestBuilder.addTarget(surfaceHolder.getSurface());
            // Every surface that any request will target must be listed when the session is
            // created; here that is the reader and the preview surface.
            cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface(), surfaceHolder.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(final CameraCaptureSession cameraCaptureSession) {
                            // The camera is already closed
                            if (null == cameraDevice) {
                                // The session can finish configuring after release has closed the
                                // device; returning here avoids sending a request to it.
                                return;
                            }

                            // When the session is ready, we start displaying the preview.
                            mCaptureSession = cameraCaptureSession;
                            try {
                                // AF_MODE_CONTINUOUS_PICTURE
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // The null callback means no per-frame capture results are
                                // reported; the request repeats until the session changes.
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                            } catch (final CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(final CameraCaptureSession cameraCaptureSession) {

                            Log.e(TAG, cameraCaptureSession.toString());
                        }
                    }, mBackgroundHandler
            );
        } catch (final CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void stopBackgroundThread() {
        // stopping the background thread
        if (mBackgroundThread == null) {
            return;
        }
        // quitSafely lets already queued messages run before the looper stops, and join blocks
        // until the thread has ended.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            // The fields are cleared only when join completes; if the wait is interrupted, they
            // keep their values.
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setAspectRatio(final int width, final int height) {
        // Zero is accepted here, and a zero width or height makes onMeasure ignore the ratio.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: a 1080x1920 spec with ratio 3:4 gives 1920*3/4 = 1440 > 1080, so the
            // measure is 1080 x 1080*4/3 = 1440. A 1920x1080 spec with 4:3 gives 1440 < 1920, so
            // it becomes 1080*4/3 = 1440 x 1080.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, (width * mRatioHeight) / mRatioWidth);
            } else {
                setMeasuredDimension((height * mRatioWidth) / mRatioHeight, height);
            }
        }
    }


}
