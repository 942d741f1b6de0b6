/*
 * Callback that gets a ProcessItem once its request is done.
 */
package com.app.zipin.util;

public interface RequestListener{
    public void onRequestDone(ProcessItem refProcessItemData);
}
