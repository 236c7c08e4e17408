package com.elritia.distinctivetouch;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * This class responds to touch events on the Unity view and passes them on to the native touch system.
 */

@SuppressWarnings ("unused")
public class TouchResponder
{
    // Tag under which every failure in Setup is written to the Android log.
    private static final String TAG = "TouchResponder";

    /**
    * Set up this touch responder by finding the currently active activity class, and hooking up to the listener for touch events.
    * @returns Possible return codes:<br/>
    *              0 - All good.<br/>
    *           -101 - Unable to find the 'com.unity3d.player.UnityPlayer' class.<br/>
    *           -102 - Unable to find the 'currentActivity' field on the 'com.unity3d.player.UnityPlayer' class.<br/>
    *           -103 - Unable to access the 'currentActivity' value on the 'com.unity3d.player.UnityPlayer' class.<br/>
    *           -104 - General exception occurred while trying to discover the 'com.unity3d.player.UnityPlayer' class.<br/>
    */
    public static int Setup ()
    {
        // Stays 0 when the class and field are found, even if currentActivity is null and no
        // listener gets attached.
        int error = 0;

        // The specific catch blocks must stay ahead of the general Exception handler, or the -101
        // to -103 codes could never be returned.
        try
        {
            // Find the UnityPlayer class
            Class unityPlayer = Class.forName ("com.unity3d.player.UnityPlayer");

            // Find the currentActivity field on the UnityPlayer class
            Field field = unityPlayer.getField ("currentActivity");

            // Get the currect values of the currentActivity field
            Activity currentActivity = (Activity) field.get (unityPlayer);

            // If the currentActivity value is valid, then hook up to it
            if (currentActivity != null)
            {
                // Only the view present at this moment is hooked; a later activity gets no
                // listener unless Setup is called again.
                HookUpToActivity (currentActivity);
            }
        }
        catch (ClassNotFoundException ex)
        {
            // Thrown by Class.forName when the Unity player class is not on the classpath.
            error = -101;
            Log.e (TAG,     "Could not find the 'com.unity3d.player.UnityPlayer' class.");
            Log.e (TAG,     Log.getStackTraceString (ex));
        }
        catch (NoSuchFieldException ex)
        {
            // getField finds public fields only, so a non-public currentActivity also ends up
            // here.
            error = -102;
            Log.e (TAG,     "Could not find the 'currentActivity' field on the 'com.unity3d.player.UnityPlayer' class.");
            Log.e (TAG,     Log.getStackTraceString (ex));
        }
        catch (IllegalAccessException ex)
        {
            // Raised by field.get when the field cannot be read through reflection.
            error = -103;
            Log.e (TAG,     "Could not access the 'currentActivity' value on the 'com.unity3d.player.UnityPlayer' class.");
            Log.e (TAG,     Log.getStackTraceString (ex));
        }
        catch (Exception ex)
        {
            // Catches everything else, including a ClassCastException when the field does not hold
            // an Activity.
            error = -104;
            Log.e (TAG,     "A general exception occurred while trying to discover the 'com.unity3d.player.UnityPlayer' class.");
            Log.e (TAG,     Log.getStackTraceString (ex));
        }

        return error;
    }

    // When disabled, onTouch returns at once, so no events reach the native side until this is set
    // back to true.
    public static void SetEnable (boolean enable)
    {
        _enabled = enable;
    }

    /**
     * Enumeration describing the current phase of the touch.
     */
    private enum TouchPhase
    {
        /**
         * Ordinals cross into native code as the phase argument (Invalid 0, Cancel 1, Down 2, Move
         * 3, Stationary 4, Up 5), so entries must not be reordered or inserted.
         */
        Invalid,
        Cancel,
        Down,
        Move,
        Stationary,
        Up
    };


    // Starts enabled, so touches are forwarded as soon as the listener is attached.
    private static boolean     _enabled = true;

    // Buffers are shared across calls and only grow, never shrink; the handler assumes it is only
    // entered from the UI thread.
    private static float[]      _xPoints    = null; ///< These following temporary arrays are used to provide the data points for multiple touch movements
    private static float[]      _yPoints    = null;
    private static long []      _times      = null;


    // The y value passed here is already flipped so it counts up from the bottom of the view.
    private static native void AddPointerEvent       (int    id,         int phase,      float x, float y, long timestamp);
    // Only the first pointCount entries of each array are valid, because the arrays may be longer
    // than needed.
    private static native void AddPointerMovements   (int    id, int     pointCount,     float[] xPoints, float[] yPoints, long[] times);

    /**
    * Hook up to the current activity.
    * @param activity the active Activity.
    */
    private static void HookUpToActivity (Activity activity)
    {
        // Throws a ClassCastException if the content view is not a ViewGroup, and a
        // NullPointerException if it has no children; Setup reports either as -104.
        View contentView    = activity.findViewById (android.R.id.content);
        // The listener goes on the first child of the content frame, which is taken to be the
        // Unity view.
        View windowView     = ((ViewGroup)contentView).getChildAt (0);
        // Replaces any touch listener already set on that view.
        windowView.setOnTouchListener (_onTouchListener);
    }

    /**
     * Method that is called when a touch event occurs. This method is designed as a replacement for 'onTouch', but
     * with the ability to handle more than one pointer.
     */
    private static View.OnTouchListener _onTouchListener = new View.OnTouchListener ()
    {
        @Override
        public boolean onTouch (View v, MotionEvent event)
        {
            // Returning false leaves the event to the view's own handling.
            if (!_enabled)
            {
                return false;
            }

            // The action index only refers to the pointer that changed in down and up events; move
            // events cover every pointer.
            int     index           = event.getActionIndex ();
            int     action          = event.getActionMasked ();
            int     pointerID       = event.getPointerId (index);
            int     pointerCount    = event.getPointerCount ();
            // Used to flip y, for example y 100 in a view 1920 tall becomes 1820.
            int     windowHeight    = v.getHeight ();
            MotionEvent.PointerCoords   pointerCoords = new MotionEvent.PointerCoords ();

            // Get the location for the index touch pointer.
            event.getPointerCoords (index, pointerCoords);
            long touchTimeStamp = event.getEventTime ();

            // Actions not listed here, such as hover or outside touches, are ignored.
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // The first pointer and any extra pointers both map to the Down phase, and the
                    // native side tells them apart by id.
                    AddPointerEvent (pointerID, TouchPhase.Down.ordinal (), pointerCoords.x, windowHeight - pointerCoords.y, touchTimeStamp);
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    AddPointerEvent (pointerID, TouchPhase.Up.ordinal (), pointerCoords.x, windowHeight - pointerCoords.y, touchTimeStamp);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                {
                    // A secondary pointer lifting is reported the same way as a final ACTION_UP.
                    AddPointerEvent (pointerID, TouchPhase.Up.ordinal (), pointerCoords.x, windowHeight - pointerCoords.y, touchTimeStamp);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    // A move event with no batched history is sent as one Move point per pointer,
                    // all with the same event time.
                    if (event.getHistorySize () == 0)
                    {
                        // This event contains only a single sample of data points
                        // Get the location for the index touch pointer, and distribute the touch
                        for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++)
                        {
                            // Get the location for the next index touch pointer.
                            event.getPointerCoords (pointerIndex, pointerCoords);

                            // Distribute the touch.
                            AddPointerEvent (event.getPointerId (pointerIndex), TouchPhase.Move.ordinal (), pointerCoords.x, windowHeight - pointerCoords.y, touchTimeStamp);
                        }
                    }
                    else
                    {
                        // This event contains multiple samples in "history".
                        // The last event data entry also needs to be distributed because it is not part of the "history" data
                        int historySize = event.getHistorySize ();
                        // For example, 3 history samples plus the current sample gives 4 points
                        // per pointer.
                        int totalSize   = historySize + 1;
                        // Arrays are reallocated only when too small, which avoids allocating on
                        // every move event.
                        if ( (_xPoints == null) || (_xPoints.length < totalSize) )
                        {
                            _xPoints = new float [totalSize];
                        }
                        if ( (_yPoints == null) || (_yPoints.length < totalSize) )
                        {
                            _yPoints = new float [totalSize];
                        }
                        if ( (_times == null) || (_times.length < totalSize) )
                        {
                            _times = new long [totalSize];
                        }
                        // Get the location for the index touch pointer, and distribute the touch
                        for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++)
                        {
                            // Put the "history" values into an array.
                            for (int h = 0; h < historySize; h++)
                            {
                                // Get the location for the next index touch pointer.
                                event.getHistoricalPointerCoords (pointerIndex, h, pointerCoords);
                                // Entries past totalSize keep stale data from earlier events,
                                // which is why the count is passed with the arrays.
                                _xPoints [h] = pointerCoords.x;
                                _yPoints [h] = windowHeight - pointerCoords.y;
                                // History times are shared by all pointers in the event.
                                _times [h] = event.getHistoricalEventTime (h);
                            }

                            // Get the location for the last entry, and put it at the end of the history data
                            event.getPointerCoords (pointerIndex, pointerCoords);
                            // The current sample goes last so the points are in time order.
                            _xPoints [historySize] = pointerCoords.x;
                            _yPoints [historySize] = windowHeight - pointerCoords.y;
                            _times [historySize] = touchTimeStamp;

                            // Add the movement
                            AddPointerMovements (event.getPointerId (pointerIndex), totalSize, _xPoints, _yPoints, _times);
                        }
                    }
                    // The arrays are overwritten for each pointer, so AddPointerMovements must use
                    // their contents before returning.
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    // Only the action-index pointer is reported as cancelled, not every pointer
                    // that is down.
                    AddPointerEvent (pointerID, TouchPhase.Cancel.ordinal (), pointerCoords.x, windowHeight - pointerCoords.y, touchTimeStamp);
                    break;
                }
            }

            // Never consumes the event, so the Unity view still receives it.
            return false;
        }
    };
}
