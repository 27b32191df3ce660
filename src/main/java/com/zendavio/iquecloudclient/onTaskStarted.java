package com.zendavio.iquecloudclient;

/**
 * Callback run on the main thread before a background task starts.
 */
public interface onTaskStarted
{
    void onTaskStarted();
}
