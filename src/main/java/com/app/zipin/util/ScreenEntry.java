/*
 * Holds what is needed to show one screen: fragment, tab index, back-stack flag, arguments and
 * tag.
 */
package com.app.zipin.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ScreenEntry {

    Fragment fragment;

    int tabIndex;

    boolean addToBackStack;

    Bundle arguments;

    String tag;

    public ScreenEntry(Fragment fragment,int tabIndex, boolean addToBackStack, Bundle arguments, String tag){
        this.fragment=fragment;
        this.tabIndex=tabIndex;
        this.addToBackStack=addToBackStack;
        // Stores a new Bundle built from the given one, so later edits to the caller's bundle
        // don't reach this entry; a null argument leaves arguments null.
        if(arguments != null) {
            this.arguments = new Bundle(arguments);
        }
        this.tag=tag;

    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

    public Bundle getArguments() {

        return arguments;

    }

    public String getTag() {
        return tag;
    }
}
