package de.norrebex.joinr.utils.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a map info window; MapWrapperLayout hands the touches over.
 * A press sets the view's pressed state, a release inside the view confirms the click after a
 * short delay. The map shows the window as a picture, so it is shown again after the click to
 * pick up what the click changed. It is not shown again on the press: the adapter builds a new
 * view for each showing, which would drop this press.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private static final long CONFIRM_CLICK_DELAY_MS = 150;

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mPressed = false;

    private final Runnable mConfirmClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (endPress()) {
                Marker marker = getMarker();
                onClickConfirmed(mView, marker);
                if (marker != null && marker.isInfoWindowShown()) {
                    marker.showInfoWindow();
                }
            }
        }
    };

    public OnInfoWindowElemTouchListener(View view) {
        this.mView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (0 <= event.getX() && event.getX() <= mView.getWidth()
                && 0 <= event.getY() && event.getY() <= mView.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startPress();
                    break;
                case MotionEvent.ACTION_UP:
                    // a short delay, so the pressed state can be seen
                    mHandler.postDelayed(mConfirmClickRunnable, CONFIRM_CLICK_DELAY_MS);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    endPress();
                    break;
                default:
                    break;
            }
        } else {
            // the finger left the view
            endPress();
        }
        return false;
    }

    /**
     * The marker whose window holds the view; MapWrapperLayout keeps it as the window's tag.
     */
    private Marker getMarker() {
        Object tag = mView.getRootView().getTag();
        return tag instanceof Marker ? (Marker) tag : null;
    }

    private void startPress() {
        if (!mPressed) {
            mPressed = true;
            mHandler.removeCallbacks(mConfirmClickRunnable);
            mView.setPressed(true);
        }
    }

    private boolean endPress() {
        if (mPressed) {
            mPressed = false;
            mHandler.removeCallbacks(mConfirmClickRunnable);
            mView.setPressed(false);
            return true;
        }
        return false;
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
