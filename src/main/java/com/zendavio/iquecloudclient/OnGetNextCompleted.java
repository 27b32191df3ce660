/*
 * Callback interface that delivers a String array result to its implementer.
 */
package com.zendavio.iquecloudclient;

public interface OnGetNextCompleted
{
    void onGetNextCompleted(String[] result);
}
