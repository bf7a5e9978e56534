/*
 * Connects a Camera's preview to a SurfaceView that is already in the layout by registering as
 * that view's holder callback. Creating or resizing the surface attaches the holder and starts the
 * preview; destroying it stops the preview. The camera comes later through setCamera, and while it
 * is null every callback does nothing. Exceptions are only printed.
 */
package velrezo.applock;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Feeds the camera preview into a SurfaceView that already sits in the layout. The SurfaceView is
 * not added as a child; this view only listens to its holder.
 */
@SuppressWarnings("deprecation")
public class CameraPreviewView extends ViewGroup implements SurfaceHolder.Callback {

    private final SurfaceHolder holder;
    private Camera camera;

    public CameraPreviewView(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        // Because the callback is registered in the constructor, surface events can arrive before
        // setCamera; those events are skipped while camera is null.
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is stretched to fill this view, r - l wide and b - t high.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        startPreview(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // A size change attaches the holder and starts the preview again, so the preview follows
        // the new surface size.
        startPreview(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        try {
            if (camera != null) {
                camera.stopPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPreview(SurfaceHolder surfaceHolder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
