/*
 * Captures camera frames on Android through the legacy Camera API and raises them as rotated video
 * buffers. The constructor builds a camera preview on the UI thread and keeps cameraRotate and
 * bufferRotate in step with the display through an orientation listener. initialize starts a
 * worker thread. start opens the camera, picks the preview size and frame-rate range nearest the
 * desired values, and installs a preview callback. The callback throttles frames and hands the
 * newest one to the worker through threadLock. The worker wraps each frame in a VideoBuffer,
 * applies muting and raises it; stop releases the camera, and destroy disables the listener and
 * waits for the worker to end.
 */
package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import fm.BitAssistant;
import fm.Log;
import fm.SingleFunction;

import java.util.List;
import java.util.Locale;

public class AndroidVideoCaptureProvider
        extends VideoCaptureProvider
{
    /**
     * Returns the process-wide camera-view factory that is used when a constructor is given none.
     */
    public static SingleFunction<Context, TextureView> getCreateCameraView()
    {
        return _createCameraView;
    }

    /**
     * Replaces the shared factory. The constructor reads it when it builds a preview, so providers
     * that already exist keep whatever they were given.
     */
    public static void setCreatePreview(SingleFunction<Context, TextureView> value)
    {
        _createCameraView = value;
    }

    /**
     * Null until set. A provider built without its own factory then passes null to its preview.
     */
    private static SingleFunction<Context, TextureView> _createCameraView = null;

    /**
     * Uses the context from DefaultProviders, Contain scaling and no factory of its own.
     */
    public AndroidVideoCaptureProvider()
    {
        this(DefaultProviders.getAndroidContext());
    }

    public AndroidVideoCaptureProvider(LayoutScale previewScale)
    {
        this(DefaultProviders.getAndroidContext(), previewScale);
    }

    public AndroidVideoCaptureProvider(LayoutScale previewScale, SingleFunction<Context, TextureView> createCameraView)
    {
        this(DefaultProviders.getAndroidContext(), previewScale, createCameraView);
    }

    public AndroidVideoCaptureProvider(Context context)
    {
        this(context, LayoutScale.Contain);
    }

    public AndroidVideoCaptureProvider(Context context, LayoutScale previewScale)
    {
        this(context, previewScale, null);
    }

    /**
     * All other constructors end here; a factory passed in takes precedence over the static one.
     */
    public AndroidVideoCaptureProvider(final Context context, final LayoutScale previewScale, final SingleFunction<Context, TextureView> createCameraView)
    {
        try
        {
            // Create preview.
            DefaultAndroidProviders.runOnUIThread(true, new Runnable()
            {
                @Override
                public void run()
                {
                    // The runnable given to the preview attaches the camera only when both the
                    // preview and the camera exist. If start opened the camera before the preview
                    // was ready, this still binds it.
                    preview = new AndroidCameraPreview(context.getApplicationContext(), previewScale, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Process deferred camera initialize, if necessary.
                            if (preview != null && camera != null)
                            {
                                preview.setCamera(camera);
                            }
                        }
                    }, createCameraView != null ? createCameraView : _createCameraView);
                }
            });

            // Determine rotation from current display orientation.
            final Display defaultDisplay = ((WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Computes the rotation before any camera is opened, so start can apply cameraRotate
            // straight away.
            setRotation(defaultDisplay);

            // Set up event listener for device orientation change.
            orientationEventListener = new OrientationEventListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL)
            {
                @Override
                public void onOrientationChanged(int orientation)
                {
                    setRotation(defaultDisplay);
                }
            };
        }
        catch (Exception ex)
        {
            // Construction itself never throws; after a failure here the provider may hold no
            // preview or no listener.
            Log.error("Could not create Android video capture provider.", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Degrees passed to Camera.setDisplayOrientation and to the preview; always 0, 90, 180 or 270.
     */
    private int cameraRotate = 0;

    /**
     * Rotation stamped on every raised VideoBuffer; always (360 - cameraRotate) % 360.
     */
    private int bufferRotate = 0;

    /**
     * -1 matches no Surface rotation constant, so the first setRotation call always computes.
     */
    private int lastRotation = -1;

    /**
     * Set rotation value according to display forward direction.
     *
     * @return true if rotation is changed
     */
    public boolean setRotation(Display display)
    {
        // Read forward direction.
        int rotation = display.getRotation();

        // Check if forward direction has changed.
        if (rotation == lastRotation)
            return false;
        else
            lastRotation = rotation;

        // Determine natural orientation (device reference frame, i.e orientation without any sensor management).
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // True when the device's natural orientation is portrait. For example, a phone at
        // ROTATION_90 reporting 1920x1080 has width > height, so the result is true; a tablet at
        // ROTATION_0 reporting 1920x1200 gives false.
        boolean naturallyPortrait =
                (((rotation == Surface.ROTATION_0)
                || (rotation == Surface.ROTATION_180))
                && (height > width))
                || (((rotation == Surface.ROTATION_90)
                || (rotation == Surface.ROTATION_270))
                && (width > height));

        // Compute rotation for camera and for frame buffer.
        switch(rotation)
        {
            // Each case sets a camera/buffer pair that sums to 360 or is 0/0 or 180/180. For
            // example, a portrait phone at ROTATION_0 gets camera 90 and buffer 270.
            case Surface.ROTATION_0:
                if (naturallyPortrait)
                {
                    cameraRotate = 90;
                    bufferRotate = 270;
                }
                else
                {
                    cameraRotate = 0;
                    bufferRotate = 0;
                }
                break;

            case Surface.ROTATION_90:
                if (naturallyPortrait)
                {
                    cameraRotate = 0;
                    bufferRotate = 0;
                }
                else
                {
                    cameraRotate = 270;
                    bufferRotate = 90;
                }
                break;

            case Surface.ROTATION_180:
                if (naturallyPortrait)
                {
                    cameraRotate = 270;
                    bufferRotate = 90;
                }
                else
                {
                    cameraRotate = 180;
                    bufferRotate = 180;
                }
                break;

            // Any rotation value other than these four leaves the previous pair unchanged.
            case Surface.ROTATION_270:
                if (naturallyPortrait)
                {
                    cameraRotate = 180;
                    bufferRotate = 180;
                }
                else
                {
                    cameraRotate = 90;
                    bufferRotate = 270;
                }
        }

        // If camera already open, change display orientation.
        if (camera != null)
            camera.setDisplayOrientation(cameraRotate);
        // The preview may still be null if its UI-thread creation has not run yet; the values are
        // kept regardless, and start applies cameraRotate itself.
        if (preview != null)
            preview.setCameraRotation(cameraRotate);

        // Also reached on the very first call, because lastRotation starts at -1.
        return true;
    }

    /**
     * Assigned inside the UI-thread runnable from the constructor.
     */
    private AndroidCameraPreview preview = null;

    private OrientationEventListener orientationEventListener;

    /**
     * Non-null from a successful start until stop.
     */
    private Camera camera = null;
    /**
     * Holds camera.toString() from start onward; it is null before the first start.
     */
    private String label = null;

    /**
     * Minimum gap in milliseconds between forwarded frames; for example, 30 fps gives about 33.3.
     */
    private float desiredFrameDuration = 0.0f;
    /**
     * -1 means no frame has been forwarded yet, so the first frame always passes the throttle.
     * stop does not reset it.
     */
    private long lastTimestamp = -1;

    @Override
    public void initialize(VideoCaptureInitializeArgs captureArgs) throws Exception
    {
        // A desired rate of zero gives Infinity, so after the first frame every later frame is
        // dropped.
        desiredFrameDuration = (1000.0f / getDesiredFrameRate());
        // The worker must be running for frames handed over by the camera callback to be raised.
        startThread();

        // This is the only place the listener is enabled; destroy disables it.
        if (orientationEventListener.canDetectOrientation())
            orientationEventListener.enable();
        else
            Log.warn("Orientation event listener cannot detect orientation changes!");
    }

    private Thread thread;
    private boolean threadActive = false;
    private boolean threadStopped = false;
    /**
     * Guards threadData and threadSize, which form a one-slot mailbox. A newer frame overwrites
     * one the worker has not yet taken.
     */
    private Object threadLock = new Object();
    private byte[] threadData = null;
    private Camera.Size threadSize = null;

    private void startThread()
    {
        // Reset before start so that a second initialize/destroy cycle starts from a clean state.
        threadActive = true;
        threadStopped = false;
        // Each VideoBuffer uses the preview size of the camera that delivered the frame, with
        // the width as the stride.
        thread = new Thread()
        {
            public void run()
            {
                byte[] data = null;
                Camera.Size size = null;
                while (threadActive)
                {
                    if (data != null)
                    {
                        try
                        {
                            // Wraps the NV21 frame as a single plane with stride equal to the
                            // width, using the size captured when the frame arrived.
                            final VideoBuffer videoBuffer = new VideoBuffer(size.width, size.height, new VideoPlane(data, size.width));

                            // The preview's mute state is re-synced from getIsPreviewMuted on
                            // every frame.
                            if (getIsPreviewMuted())
                            {
                                preview.setMuted(true);
                            }
                            else
                            {
                                preview.setMuted(false);
                            }

                            if (getIsMuted())
                            {
                                // In NV21 the Y plane is width*height bytes and the interleaved
                                // chroma is half that, so Y is two thirds of the data. For 640x480
                                // that is 460800 bytes: 307200 of Y set to 0 and 153600 of chroma
                                // set to 128, which gives a black frame.
                                int yLength = data.length * 2 / 3;
                                int uvLength = data.length - yLength;
                                BitAssistant.set(data, 0, yLength, 0);
                                BitAssistant.set(data, yLength, uvLength, 128);
                            }

                            // bufferRotate is read per frame, so an orientation change takes
                            // effect on the next frame.
                            videoBuffer.setRotate(bufferRotate);
                            raiseFrame(videoBuffer);
                        }
                        catch (Exception ex)
                        {
                            Log.error("Could not raise frame.", ex);
                        }
                    }

                    // The worker waits only when the slot is empty, so a frame that arrived while
                    // the previous one was being raised is taken at once. A wake-up with an empty
                    // slot leaves data null, and the loop rechecks threadActive without raising
                    // anything.
                    synchronized (threadLock)
                    {
                        if (threadData == null)
                        {
                            try
                            {
                                threadLock.wait();
                            }
                            catch (Exception ex)
                            {
                                // Ignore.
                            }
                        }
                        data = threadData;
                        size = threadSize;
                        // Clearing the slot marks it consumed, so the same frame is not raised
                        // twice.
                        threadData = null;
                    }
                }

                // stopThread polls this flag to learn that the loop has ended.
                threadStopped = true;
            }
        };
        thread.start();
    }

    @Override
    public boolean start()
    {
        // Exceptions from opening or configuring the camera propagate to the caller.
        return initializeCamera();
    }

    @SuppressWarnings("deprecation")
    private boolean initializeCamera()
    {
        int cameraDeviceNumber = getCameraDeviceNumber();
        if (cameraDeviceNumber == -1)
        {
            return false;
        }
        // Records the device actually chosen, which may differ from the desired one.
        setDeviceNumber(cameraDeviceNumber);

        camera = Camera.open(cameraDeviceNumber);

        Camera.Parameters parameters = camera.getParameters();
        // NV21 is the layout the worker's two-thirds Y/chroma split assumes when muting.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Picks the size with the smallest sum of width and height differences; on a tie, the
        // earlier-listed size wins. For a desired 640x480, 640x360 scores 120 and 800x600 scores
        // 280, so 640x360 is chosen.
        Camera.Size matchingSize = null;
        int matchingSizeDelta = -1;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes)
        {
            int sizeDelta = Math.abs(size.width - getDesiredWidth());
            sizeDelta += Math.abs(size.height - getDesiredHeight());
            if ((matchingSizeDelta == -1) || (sizeDelta < matchingSizeDelta))
            {
                matchingSize = size;
                matchingSizeDelta = sizeDelta;
            }
        }

        if (matchingSize != null)
        {
            Log.info(String.format(Locale.getDefault(), "Setting camera preview size - %dx%d", matchingSize.width, matchingSize.height));
            parameters.setPreviewSize(matchingSize.width, matchingSize.height);
        }

        // Ranges are in thousandths of a frame per second, so a desired 30 is compared as 30000.
        // For example, [15000,30000] scores 15000 and [30000,30000] scores 0.
        int[] matchingFpsRange = null;
        int matchingFpsRangeDelta = -1;
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        for (int[] fpsRange : fpsRanges)
        {
            int fpsDelta = Math.abs(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] - (getDesiredFrameRate() * 1000));
            fpsDelta += Math.abs(fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - (getDesiredFrameRate() * 1000));
            if ((matchingFpsRangeDelta == -1) || (fpsDelta < matchingFpsRangeDelta))
            {
                matchingFpsRange = fpsRange;
                matchingFpsRangeDelta = fpsDelta;
            }
        }

        if (matchingFpsRange != null)
        {
            Log.info(String.format(Locale.getDefault(), "Setting camera FPS range - min %d, max %d", (int)(matchingFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] / 1000.0f), (int)(matchingFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000.0f)));
            parameters.setPreviewFpsRange(matchingFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], matchingFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        camera.setParameters(parameters);
        // Applies the rotation that setRotation computed before the camera existed.
        camera.setDisplayOrientation(cameraRotate);
        // Read back after setParameters and captured so that every frame carries the size actually
        // in effect.
        final Camera.Size previewSize = parameters.getPreviewSize();

        camera.setPreviewCallback(new Camera.PreviewCallback()
        {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera)
            {
                // A dropped frame does not move lastTimestamp. With a 33.3 ms target, a frame 20
                // ms after the last one is skipped, and the next at 40 ms passes.
                long timestamp = SystemClock.elapsedRealtime();
                if (lastTimestamp != -1)
                {
                    float timestampDelta = timestamp - lastTimestamp;
                    if (timestampDelta < desiredFrameDuration)
                    {
                        return;
                    }
                }
                lastTimestamp = timestamp;

                synchronized (threadLock)
                {
                    // Overwrites any unconsumed frame; notify wakes the worker if it is waiting.
                    threadData = data;
                    threadSize = previewSize;
                    threadLock.notify();
                }
            }
        });

        label = camera.toString();
        preview.setCamera(camera);

        return true;
    }

    @SuppressWarnings("deprecation")
    private int getCameraDeviceNumber()
    {
        // With a desired device, returns it only if it is below the camera count; otherwise it
        // returns the first front-facing camera, or else 0. For example, desired 5 on a two-camera
        // device gives 0.
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // If device was selected, use it.
        if (getDesiredDeviceNumber().hasValue())
        {
            for (int deviceNumber = 0; deviceNumber < numberOfCameras; deviceNumber++)
            {
                if (deviceNumber == getDesiredDeviceNumber().getValue())
                {
                    return deviceNumber;
                }
            }
        }

        // No device was selected. Select the front camera instead.
        else
        {
            for (int deviceNumber = 0; deviceNumber < numberOfCameras; deviceNumber++)
            {
                Camera.getCameraInfo(deviceNumber, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    return deviceNumber;
                }
            }
        }

        // If nothing has worked so far, select the first camera.
        return 0;
    }

    @Override
    public void stop()
    {
        // The preview is detached first, and the callback is cleared before release so that no
        // frame arrives afterwards. The worker thread keeps running until destroy.
        preview.setCamera(null);

        if (camera != null)
        {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Notifies every 10 ms until the worker reports it has stopped, because one notify sent before
     * the worker reaches wait would be missed.
     */
    private void stopThread()
    {
        threadActive = false;
        while (!threadStopped)
        {
            synchronized (threadLock)
            {
                threadLock.notify();
            }
            try
            {
                Thread.sleep(10);
            }
            catch (Exception ex)
            {
                // Ignore.
            }
        }
    }

    @Override
    public void destroy()
    {
        // The listener may be null if construction failed before it was created.
        if (orientationEventListener != null)
            orientationEventListener.disable();

        stopThread();
    }

    @SuppressWarnings("deprecation")
    @Override
    public String[] getDeviceNames()
    {
        // Array index equals device number; each name comes only from the camera's facing
        // direction, so two rear cameras share a name.
        int numberOfCameras = Camera.getNumberOfCameras();
        String[] deviceNames = new String[numberOfCameras];
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int deviceNumber = 0; deviceNumber < numberOfCameras; deviceNumber++)
        {
            Camera.getCameraInfo(deviceNumber, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                deviceNames[deviceNumber] = "Rear Camera";
            }
            else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                deviceNames[deviceNumber] = "Front Camera";
            }
            else
            {
                deviceNames[deviceNumber] = "Camera";
            }
        }
        return deviceNames;
    }

    @Override
    public String getLabel()
    {
        // Null until start has opened a camera.
        return label;
    }

    @Override
    public Object getPreviewControl()
    {
        // Delegates to the preview created on the UI thread.
        return preview.getControl();
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getFrontDeviceNumber()
    {
        // Returns 0 when no camera faces front, the same default used when there is no camera at
        // all.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int deviceNumber = 0; deviceNumber < Camera.getNumberOfCameras(); deviceNumber++)
        {
            Camera.getCameraInfo(deviceNumber, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                return deviceNumber;
            }
        }

        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getRearDeviceNumber()
    {
        // Returns 0 when no camera faces back.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int deviceNumber = 0; deviceNumber < Camera.getNumberOfCameras(); deviceNumber++)
        {
            Camera.getCameraInfo(deviceNumber, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                return deviceNumber;
            }
        }

        return 0;
    }
}
