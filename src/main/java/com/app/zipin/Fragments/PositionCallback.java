/*
 * Callback contract that hands an implementer one int position.
 */
package com.app.zipin.Fragments;

public interface PositionCallback {
    public void onPosition(int i);
}
