/*
 * Keeps one app-wide record of shown screens plus per-key caches of listing data. Each push adds a
 * ScreenEntry to screens, whose last element is the current screen and supplies the current
 * fragment and tab index, and a separate entry to entryStack; pop removes from both and keeps a
 * copy of the removed screen as lastPopped. The cache methods store a new list of each item's
 * copy() result under a string key, so later changes to the caller's list don't alter the cache.
 * Bundles are kept on their own stack, which records its greatest size in maxDepth.
 */
package com.app.zipin.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ListView;

import com.app.zipin.Fragments.HomeFragment;
import com.app.zipin.dao.CategorySection.CategoryGroup.CategoryOption;
import com.app.zipin.data2.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class ScreenStack {

    /**
     * Created lazily by getInstance and shared by every caller while the class stays loaded.
     */
    static ScreenStack instance = null;

    ArrayList<ScreenEntry> screens = new ArrayList<>();

    /**
     * Product lists keyed by caller-chosen strings; offerCache and popularCache hold
     * CategoryOption lists the same way.
     */
    HashMap<String, ArrayList<Product>> itemCache = new HashMap<String, ArrayList<Product>>();

    HashMap<String, ArrayList<CategoryOption>> offerCache = new HashMap<String, ArrayList<CategoryOption>>();

    Stack<Bundle> bundleStack = new Stack<Bundle>();

    /**
     * Largest size bundleStack has reached; it only grows.
     */
    int maxDepth=0;

    Stack<ScreenEntry> entryStack = new Stack<ScreenEntry>();

    /**
     * A new entry built from the screen that pop last removed; pop leaves it unchanged when
     * screens is empty.
     */
    ScreenEntry lastPopped;

    HashMap<String, String> titles = new HashMap<String, String>();

    HashMap<String, HashMap<String, Object>> extras = new HashMap<String, HashMap<String, Object>>();

    HashMap<String, HashMap<String, ListView>> listViews = new HashMap<String, HashMap<String,ListView>>();

    ArrayList<Product> itemList = new ArrayList<>();

    ArrayList<CategoryOption> offerList = new ArrayList<>();

    HashMap<String, ArrayList<CategoryOption>> popularCache = new HashMap<String, ArrayList<CategoryOption>>();

    private ScreenStack(){
        initTitles();
    }

    /**
     * retrieves the singleton instance
     */

    public static synchronized ScreenStack getInstance(){
        // Synchronized so two first calls from different threads cannot both create an instance.
        if(instance == null){
            instance = new ScreenStack();
        }

        return instance;
    }

    private void initTitles(){

        titles.put(HomeFragment.class.getName(), "Home");
        titles.put(HomeFragment.class.getName(), "Home");
    }

    public void pushBundle(Bundle bundle){
        // Pushes a new Bundle built from the argument, so the caller's later edits don't reach the
        // stack.
        bundleStack.push(new Bundle(bundle));

        if(maxDepth < bundleStack.size()){
            maxDepth = bundleStack.size();
        }

    }

    public void push(Fragment fragment, int tabIndex, Bundle arguments, boolean addToBackStack, String tag){
        pushScreen(fragment, tabIndex, arguments, addToBackStack, tag,true);
    }

    /**
     * screens and entryStack each get their own ScreenEntry, and so their own copy of the
     * arguments.
     */
    public void pushScreen(Fragment fragment, int tabIndex, Bundle arguments, boolean addToBackStack, String tag, boolean push){
        ScreenEntry entry = new ScreenEntry(fragment, tabIndex, addToBackStack, arguments, tag);

        screens.add(entry);
        pushEntry(fragment, tabIndex, arguments, addToBackStack, tag);
    }

    /**
     * Removes the key from all three caches; a cache that lacks the key is skipped.
     */
    public void clearCache(String key){
        if(itemCache.containsKey(key)){
            itemCache.remove(key);

        }

        if(offerCache.containsKey(key)){
            offerCache.remove(key);
        }

        if(popularCache.containsKey((key))){
            popularCache.remove(key);
        }
    }

    /**
     * The list must not be null, and any entry already under the same key is replaced.
     */
    public void cacheItems(String key, ArrayList<Product> itemList){
        ArrayList<Product> cachedList = new ArrayList<Product>();

        for(int i = 0 ; i < itemList.size(); i++){
            Product item = itemList.get(i);
            cachedList.add(item.copy());
        }

        itemCache.put(key, cachedList);
    }

    public boolean containsFragment(Fragment fragment){
        for(ScreenEntry entry : screens){
            if(entry.getFragment().equals(fragment)){
                return true;
            }
        }

        return false;
    }

    public Fragment getCurrentFragment(){
        if(screens.size() > 0){
            return screens.get(screens.size() -1 ).getFragment();
        }
        else{
            return null;
        }
    }

    public void pushEntry(Fragment fragment, int tabIndex, Bundle arguments, boolean addToBackStack, String tag){

        ScreenEntry entry = new ScreenEntry(fragment, tabIndex, addToBackStack, arguments, tag);

        entryStack.push(entry);

    }

    public void cacheOffers(String key, ArrayList<CategoryOption> itemList){
        ArrayList<CategoryOption> cachedList = new ArrayList<CategoryOption>();

        for(int i = 0 ; i < itemList.size(); i++){
            CategoryOption item = itemList.get(i);
            cachedList.add(item.copy());
        }

        offerCache.put(key, cachedList);
    }

    /**
     * False for null or untagged fragments and for tags containing any of five substrings; e.g. a
     * tag "HomeFragment" gives false and "ProductDetail" gives true. The match is case-sensitive,
     * so "home" passes.
     */
    public boolean isNavigable(Fragment fragment){
        return (fragment != null) &&
                (fragment.getTag() != null) &&
                (fragment.getTag().indexOf("Home") < 0) &&
                (fragment.getTag().indexOf("MyList") < 0) &&
                (fragment.getTag().indexOf("Search") < 0) &&
                (fragment.getTag().indexOf("Offers") < 0) &&
                (fragment.getTag().indexOf("Popular") < 0);
    }

    /**
     * True only when both the item and offer caches hold the key; the popular cache is not
     * consulted.
     */
    public boolean hasCache(String key){
        return itemCache.containsKey(key) && offerCache.containsKey(key);

    }

    public int getCurrentTabIndex(){
        int index;
            if (screens.size() > 0) {
                index = screens.get(screens.size() - 1).getTabIndex();
            }
            else {
                index = -1;
            }

        return index;
    }

    public ArrayList<Product> getCachedItems(String key){
        if(itemCache.containsKey(key)){
            return itemCache.get(key);

        }
        else{
            return null;
        }
    }

    public void cachePopular(String key, ArrayList<CategoryOption> itemList){
        ArrayList<CategoryOption> cachedList = new ArrayList<CategoryOption>();

        for(int i = 0 ; i < itemList.size(); i++){
            CategoryOption item = itemList.get(i);
            cachedList.add(item.copy());
        }

        popularCache.put(key, cachedList);
    }

    /**
     * Removes and returns the top of screens, or null when empty; entryStack is popped under its
     * own size check, so it shrinks even when screens is already empty.
     */
    public ScreenEntry pop(){
        ScreenEntry entry = null;

        if(screens.size() > 0){
            entry = screens.get(screens.size() -1);

            screens.remove(screens.size() - 1);

            lastPopped = new ScreenEntry(entry.getFragment(), entry.getTabIndex(), entry.isAddToBackStack(), entry.getArguments(), entry.getTag());
        }


        if(entryStack.size() > 0){
            entryStack.pop();
        }

        return entry;
    }

    public ArrayList<CategoryOption> getCachedOffers(String key){
        if(offerCache.containsKey(key)){
            return offerCache.get(key);

        }
        else{
            return null;
        }
    }

    /**
     * Same top entry as pop returns, but left in place.
     */
    public ScreenEntry peek(){
        if(screens.size() > 0){
            return screens.get(screens.size() -1);
        }
        else{
            return null;
        }
    }

    public ArrayList<CategoryOption> getCachedPopular(String key){
        if(popularCache.containsKey(key)){
            return popularCache.get(key);

        }
        else{
            return null;
        }
    }

    public void logStack(){
        Log.e("ScreenStack", "Start");
        // Logs from the top of the stack down.
        for(int i=screens.size()-1; i >=0; i--){
            Log.e("ScreenStack", "Tabindex="+screens.get(i).getTabIndex());
        }
    }

    public int getTabIndex(){


        if(screens.size() > 0) {
            return screens.get(screens.size() -1 ).getTabIndex();
        }
        else{
            return -1;
        }

    }

    /**
     * Returns the stored bundle itself rather than a copy, so edits to it change the stack's top.
     */
    public Bundle peekBundle() {

        if (bundleStack.size() > 0) {
            return bundleStack.peek();
        }
        else{
            return null;
        }
    }

    public ScreenEntry getLastPopped() {
        return lastPopped;
    }
}
