/*
 * Defines a touch gesture detector that consumes motion events, reports scaling state and forwards
 * gestures to a listener.
 */
package com.zalmevik.core.ImagePreview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);
}
