/*
 * ViewGroup that positions no children and intercepts every touch, so touches within its bounds
 * never reach child views. dissable builds window parameters for a full-width strip at the top of
 * the screen. The strip is a system-error window type, is not focusable and is 50 scaled pixels
 * tall.
 */
package com.zendavio.iquecloudclient;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

public class HideStatusBar extends ViewGroup {

    private Context context;

    public HideStatusBar(Context context) {
        super(context);
        this.context = context;
    }


    public void dissable() {


        WindowManager manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |

                // this is to enable the notification to recieve touch events
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |

                // Draws over status bar
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |

                WindowManager.LayoutParams.FLAG_FULLSCREEN;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        // The height is scaled by scaledDensity, which includes the user's font scale. For
        // example, a scaledDensity of 2.0 gives 50 × 2.0 = 100 pixels.
        localLayoutParams.height = (int) (50 * context.getResources()
                .getDisplayMetrics().scaledDensity);

        localLayoutParams.format = PixelFormat.TRANSPARENT;

        HideStatusBar view = new HideStatusBar(context);
    }


    /**
     * Left empty because this group is not meant to lay out any children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r,
                            int b) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {


        Log.v("customViewGroup", "**********Intercepted");
        // Returning true takes every gesture before any child sees it.
        return true;
    }
}
