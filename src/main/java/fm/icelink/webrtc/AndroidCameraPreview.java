package fm.icelink.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import fm.Log;
import fm.SingleFunction;

/**
 * Shows a camera's preview on a TextureView. The TextureView sits in a container that sizes it
 * to the picture with the layout scale; the container is the control a layout places. Camera
 * calls run on the caller's thread; view changes are posted to the UI thread.
 */
@SuppressWarnings("deprecation")
public class AndroidCameraPreview
{
    private final Object _lock = new Object();
    private LayoutScale _scale;
    private TextureView _view;
    private PreviewContainer _container;
    private SurfaceTexture _surface;
    private Camera _camera;
    private boolean _previewStarted;
    private int _previewWidth;
    private int _previewHeight;
    private int _cameraRotation;
    private boolean _muted;

    /**
     * Creates the preview. Call on the UI thread.
     * @param context The context for the views.
     * @param scale How the picture is scaled into the view; null gives Contain.
     * @param onSurfaceReady Run on the UI thread when the surface becomes available; may be null.
     * @param createView Creates the TextureView; null (or a null result) gives a plain TextureView.
     */
    public AndroidCameraPreview(Context context, LayoutScale scale, final Runnable onSurfaceReady, SingleFunction<Context, TextureView> createView)
    {
        _scale = (scale == null) ? LayoutScale.Contain : scale;

        TextureView view = (createView != null) ? createView.invoke(context) : null;
        _view = (view != null) ? view : new TextureView(context);
        _view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                synchronized (_lock)
                {
                    _surface = surface;
                    startPreview();
                }
                if (onSurfaceReady != null)
                {
                    onSurfaceReady.run();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                // The preview restarts when a new surface becomes available.
                synchronized (_lock)
                {
                    stopPreview();
                    _surface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {
            }
        });

        _container = new PreviewContainer(context);
        _container.addView(_view);
    }

    /**
     * Gets the view a layout places: the container holding the TextureView.
     */
    public Object getControl()
    {
        return _container;
    }

    /**
     * Sets the camera whose preview is shown; null stops the current one. The preview starts
     * once the surface exists.
     * @param camera The camera, with its preview size already set; or null.
     */
    public void setCamera(Camera camera)
    {
        synchronized (_lock)
        {
            if (_camera != camera)
            {
                stopPreview();
            }
            _camera = camera;
            if (camera != null)
            {
                try
                {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    if (size != null)
                    {
                        _previewWidth = size.width;
                        _previewHeight = size.height;
                    }
                }
                catch (Exception ex)
                {
                    Log.error("Could not read camera preview size.", ex);
                }
            }
            startPreview();
        }
        relayout();
    }

    /**
     * Sets the camera's display rotation in degrees (0, 90, 180 or 270). At 90 and 270 the
     * picture's width and height are swapped when the view is sized.
     */
    public void setCameraRotation(int degrees)
    {
        synchronized (_lock)
        {
            _cameraRotation = degrees;
        }
        relayout();
    }

    /**
     * Hides the picture (true) or shows it (false). The view changes only on a change.
     */
    public void setMuted(boolean muted)
    {
        synchronized (_lock)
        {
            if (_muted == muted)
            {
                return;
            }
            _muted = muted;
        }
        DefaultAndroidProviders.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean hidden;
                synchronized (_lock)
                {
                    hidden = _muted;
                }
                _view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    // Starts the camera's preview on the surface when both exist. Holds _lock.
    private void startPreview()
    {
        if (_surface != null && _camera != null && !_previewStarted)
        {
            try
            {
                _camera.setPreviewTexture(_surface);
                _camera.startPreview();
                _previewStarted = true;
            }
            catch (Exception ex)
            {
                Log.error("Could not start camera preview.", ex);
            }
        }
    }

    // Stops the camera's preview if it was started. Holds _lock.
    private void stopPreview()
    {
        if (_camera != null && _previewStarted)
        {
            try
            {
                _camera.stopPreview();
            }
            catch (Exception ex)
            {
                Log.error("Could not stop camera preview.", ex);
            }
        }
        _previewStarted = false;
    }

    // Measures and lays out the container again on the UI thread.
    private void relayout()
    {
        DefaultAndroidProviders.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                _container.requestLayout();
            }
        });
    }

    // Sizes the TextureView to the camera's picture inside the container, centred.
    private class PreviewContainer extends FrameLayout
    {
        PreviewContainer(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);

            int pictureWidth;
            int pictureHeight;
            int rotation;
            synchronized (_lock)
            {
                pictureWidth = _previewWidth;
                pictureHeight = _previewHeight;
                rotation = _cameraRotation;
            }
            if (rotation == 90 || rotation == 270)
            {
                int swap = pictureWidth;
                pictureWidth = pictureHeight;
                pictureHeight = swap;
            }

            // Contain: the whole picture fits. Without a known picture size the view fills.
            int viewWidth = width;
            int viewHeight = height;
            if (_scale == LayoutScale.Contain && pictureWidth > 0 && pictureHeight > 0)
            {
                if ((long)pictureWidth * height > (long)pictureHeight * width)
                {
                    viewHeight = (int)((long)width * pictureHeight / pictureWidth);
                }
                else
                {
                    viewWidth = (int)((long)height * pictureWidth / pictureHeight);
                }
            }

            _view.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            int viewWidth = _view.getMeasuredWidth();
            int viewHeight = _view.getMeasuredHeight();
            int x = ((right - left) - viewWidth) / 2;
            int y = ((bottom - top) - viewHeight) / 2;
            _view.layout(x, y, x + viewWidth, y + viewHeight);
        }
    }
}
