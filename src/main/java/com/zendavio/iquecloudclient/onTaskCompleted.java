package com.zendavio.iquecloudclient;

/**
 * Callback that receives the response text when a background task completes.
 */
public interface onTaskCompleted
{
    void onTaskCompleted(String content);
}
