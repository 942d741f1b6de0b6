/*
 * Process-wide singleton that creates and routes network requests. Cart add and delete events go
 * into local pending and active lists, which processQueue starts and removeRequest retires.
 * ProductList requests go to a ProcessQueue, which also owns cart state. It maps the numeric sort
 * options to a field and direction, keeps fragments by group id so it can find their adapters, and
 * runs a repeating timer that posts cart fetches to a Handler. setContext and setPreferences need
 * to be called first, because new requests and the ProcessQueue are given the stored values.
 */
package com.app.zipin.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.app.zipin.Fragments.ProductPageFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class RequestManager {
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one set of queues.
     */
    private static RequestManager instance;
    private Context context = null;
    private SharedPreferences preferences;
    /**
     * Created together with the singleton, so it is bound to the Looper of the thread that first
     * calls getInstance; timer runs post to that thread.
     */
    final Handler handler = new Handler();
    /**
     * Cart add and delete requests that are waiting to start; index 0 is the next one.
     */
    ArrayList<ProcessItem> pendingRequests = new ArrayList<ProcessItem>();
    /**
     * Requests that processQueue has prepared; removeRequest takes them out.
     */
    ArrayList<ProcessItem> activeRequests = new ArrayList<ProcessItem>();
    /**
     * Used by loadSortedProducts to find a group's adapter; setFragments replaces the whole map.
     */
    private HashMap<String, ProductPageFragment> fragmentsById = new HashMap<String, ProductPageFragment>();
    /**
     * Handles every ProductList request, plus cart state such as clearing, restoring and emptiness
     * checks.
     */
    ProcessQueue cartManager = new ProcessQueue();
    private HashMap<Integer, String> sortFieldsByOption = new HashMap<Integer, String>();
    private HashMap<Integer, String> sortDirectionsByOption = new HashMap<Integer, String>();

    private RequestManager() {
	        initSortMaps();
	        timerStarted = false;
	        refreshSeconds = 60;
	    }


 // Helper getter method for convenience
public static synchronized RequestManager getInstance() {
    if (instance == null) {
        instance = new RequestManager();
    }
    return instance;
}

private void initSortMaps()
{
    /*
    * Sort field and sort direction for each sort option.
            */
    sortFieldsByOption.put(0, "price");
    // For example, option 1 gives "price" and "desc". Only options 0 to 3 are mapped, and any
    // other option looks up null.
    sortDirectionsByOption.put(0, "asc");
    sortFieldsByOption.put(1, "price");
    sortDirectionsByOption.put(1, "desc");
     sortFieldsByOption.put(2, "popular");
    sortDirectionsByOption.put(2, "desc");
    sortFieldsByOption.put(3, "offer");
    sortDirectionsByOption.put(3, "desc");
}

    Activity activity;
    /**
     * Like the setters below, this returns the singleton so that calls can be chained.
     */
    public RequestManager setActivity(Activity activity)
    {

        this.activity =activity;
        return getInstance();
    }
	    public RequestManager setContext(Context context) {
	        this.context = context;
            // The ProcessQueue is given the same context, so that both routes build requests with
            // it.
            cartManager.setContext(context);
	        return getInstance();
	    }
	    public RequestManager setPreferences(SharedPreferences prefs) {
	        this.preferences = prefs;
            cartManager.setPrefs(prefs);
	        return getInstance();
	    }


    /**
     * Queues a CartOperation that changes the product's quantity by quantity (negative deletes).
     */
    public void loadProducts(int productId, int quantity, ProductAdapter grid)
    {
        CartOperation request = new CartOperation(this.preferences, this.context);
        request.getNext();
        request.setQuantity(quantity).setProductId(productId).loadCart().setCallback(grid);
        enqueueRequest(request);
    }
    private long refreshSeconds;
    public void loadSortedProducts(int productId, int quantity, String groupId)
    {
        CartOperation request = new CartOperation(this.preferences, this.context);
        // groupId must be a key in the map passed to setFragments, or this lookup gets null.
        ProductAdapter grid = fragmentsById.get(groupId).getAdapter();
        request.getNext();
        request.setQuantity(quantity).setProductId(productId).loadCart().setCallback(grid);
        refreshSeconds = 60;
        enqueueRequest(request);
    }


    Timer refreshTimer;
    TimerTask refreshTask;
    OnCartResultListener callback;
    boolean timerStarted;
    /**
     * Only the first call schedules the timer, but every call replaces the stored listener field,
     * which the task reads at each run.
     */
    public void startRefreshTimer(OnCartResultListener listener)
    {
        // The listener is replaced even when the timer is already running, and each run reads
        // whatever is stored at that moment.
        callback = listener;
        if(!timerStarted)
        {
            try
            {
            timerStarted = true;
            refreshTimer = new Timer();
            // Set the schedule function and rate
            RequestManager manager = this;
            refreshTask = new TimerTask() {

                @Override
                public void run() {
                            // The work is moved from the Timer thread to the Handler's thread
                            // before the CartFetchTask starts.
                            handler.post(new Runnable() {
                              public void run() {
                                  // Fetches only when a cart id has been saved; while "cartId" is
                                  // empty, each tick does nothing.
                                  if(!preferences.getString("cartId", "").equals(""))
                                  new CartFetchTask(manager)
                                          .setPreferences(preferences)
                                          .setActivity(activity)
                                          .setListener(callback)
                                          .execute();
                              }
                            });

                }
            };
            /**
             * Runs at once, then every refreshSeconds seconds
             */
            refreshTimer.schedule(refreshTask, 0, refreshSeconds * 1000);
        }catch (NullPointerException ex)
        {
        }

        }
    }

    /**
     * Cart events go to the local pending list and product lists to the ProcessQueue. The
     * scheduler is set before processQueue so that the request can report back to this manager.
     */
    public void enqueueRequest(ProcessItem request)
    {
        if(request.requestType == RequestType.CartEventAdd || request.requestType == RequestType.CartEventDelete ) {

            pendingRequests.add(request);
        }
        else if(request.requestType == RequestType.ProductList)
        {
            cartManager.enqueue(request);
        }
        request.setScheduler(this);
        processQueue();
    }

    /**
     * A sort option of -1 means no sort: it passes empty strings, which ProductListRequest.execute
     * then leaves out. An unmapped option such as 7 gives nulls, which execute also leaves out.
     */
    public void addProductRequest(String filterKey, String value, int startIndex, int endIndex, String brand, int sortOption, String search, CartListener caller)
    {
        String sortField = "";
        String sortDirection = "";
        if(sortOption != -1)
        {
            sortField = sortFieldsByOption.get(sortOption);
            sortDirection = sortDirectionsByOption.get(sortOption);
        }
        addProductRequest(filterKey, value, startIndex, endIndex, brand, sortField, sortDirection, search, caller);
    }
    public void addProductRequest(String filterKey, String value, int startIndex, int endIndex, String brand, String sortField, String sortDirection, String search, CartListener caller)
    {

        ProductListRequest pr = new ProductListRequest(this.preferences, this.context);
        pr.setFilterKey(filterKey);
        pr.setFilterValue(value);
        pr.setStartIndex(startIndex);
        pr.setEndIndex(endIndex);
        pr.setBrands(brand);
        pr.setSortField(sortField);
        pr.setSortDirection(sortDirection);
        pr.setSearch(search);
        pr.setCallback(caller);
        // The ProcessQueue keeps only one callback, so the most recent caller replaces any earlier
        // one.
        cartManager.setCallback(caller);

        enqueueRequest(pr);
    }

    /**
     * Unlike addProductRequest, this has no -1 case and queues nothing itself; it hands the paging
     * settings and increment to the ProcessQueue.
     */
    public void addProductRequestByOption(String filterKey, String value, int startIndex, int endIndex, int increment, String brand, int sortOption, String search, CartListener caller)
    {
        String sortField = sortFieldsByOption.get(sortOption);
        String sortDirection = sortDirectionsByOption.get(sortOption);
        cartManager.configure(filterKey, value, startIndex, endIndex, increment, brand, sortField, sortDirection, search, caller);
    }

    public void setFragments(HashMap<String, ProductPageFragment> map)
    {
        fragmentsById = map;
    }

    /**
     * Looks only at the head of the pending list. It merges when several requests are waiting, the
     * head is cancelled and none is active. It starts a request when none is active, or when the
     * head has a next step and isn't cancelled.
     */
    public void processQueue()
    {
        if(pendingRequests.size() > 0) {
            ProcessItem request = pendingRequests.get(0);

            if (pendingRequests.size() > 1 && request.isCancelled() && activeRequests.size() < 1) {
                mergeRequests();
                // Merging can drop the head (an add and a delete of one product cancel out), so
                // the request to run is the head after merging.
                if (pendingRequests.size() > 0) {
                    request = pendingRequests.get(0);
                }
            }
            // The size is checked again because merging can remove every request.
            if ((pendingRequests.size() > 0 && activeRequests.size() < 1)) {
                request.prepare();
                pendingRequests.remove(0);
                activeRequests.add(request);
            } else if (request.hasNext() && !request.isCancelled()) {
                request.prepare();
                pendingRequests.remove(0);
                activeRequests.add(request);
            }
        }
        // The ProcessQueue is advanced on every call, whatever happened to the cart events.
        cartManager.startNext();
    }

    /**
     * For cart events, the adapter is refreshed only when this was the last active request,
     * nothing is pending and the request has an adapter; a burst of cart changes therefore
     * triggers one refresh at the end.
     */
    public void removeRequest(ProcessItem request)
    {
        if(request.requestType == RequestType.CartEventAdd || request.requestType == RequestType.CartEventDelete ) {
            if (activeRequests.size() > 0) {
                activeRequests.remove(request);
                if (activeRequests.size() == 0 && pendingRequests.size() == 0 && request.getResult() != null) {
                    request.getResult().notifyDataSetChanged();
                }
            }
        }
        else if(request.requestType == RequestType.ProductList)
        {
            cartManager.onFinished(request);
        }
    }

    /*
    * Drops chainable and ready pending requests, then folds the remaining
    * pending requests of the first request's type into that first request.
     */
    public void mergeRequests()
    {
        ArrayList<ProcessItem> done = new ArrayList<>();
        for (int x = 0; x < pendingRequests.size(); x++)
        {
            ProcessItem item = pendingRequests.get(x);
            // Only requests flagged done are looked at; chained or ready ones have the flag
            // cleared and are collected for removal.
            if(item.done) {
                /*Identify potential chainable requests*/
                for (int y = x + 1; y < pendingRequests.size(); y++) {
                    if(item.canChainWith(pendingRequests.get(y)))
                    {
                        done.add(pendingRequests.get(y));
                        pendingRequests.get(y).done=false;
                        done.add(pendingRequests.get(y));
                    }
                }
                /*requests that are ready are dropped as well*/
                if (item.isReady()) {
                    item.done = false;
                    done.add(item);

                }
            }
        }
        /*remove requests that were merged*/
        for(int x = 0; x < done.size(); x++)
        {
            pendingRequests.remove(done.get(x));
        }

        /*fold the remaining requests of the first request's type into it*/
        if(pendingRequests.size() > 0) {
            ProcessItem first = pendingRequests.get(0);
            // The first request is reset through getNext before it absorbs the requests of its own
            // type.
            first.getNext();
            done.clear();
            for (int y = 0; y < pendingRequests.size(); y++) {
                 if(first.requestType == pendingRequests.get(y).requestType  ) {
                    first.chainFrom(pendingRequests.get(y));
                     // Index 0 is the first request itself; it absorbs its own state but is never
                     // removed.
                     if(y > 0)
                     {
                        done.add(pendingRequests.get(y));
                     }
                }
            }
            // The merged request is marked cancelled, which processQueue checks before it starts a
            // request.
            first.cancel();
            for(int x = 0; x < done.size(); x++)
            {
                pendingRequests.remove(done.get(x));
            }
        }
    }



    public void restoreCartRequest()
    {
        ProcessItem request = cartManager.createEntry(preferences, context);

        // createEntry may return null, and then nothing is queued.
        if(request != null) enqueueRequest(request);
    }

    public void clearCart()
    {
        cartManager.reset();
    }
    public boolean hasCart()
    {
        return cartManager.isComplete();
    }

    public boolean isCartEmpty()
    {
        return cartManager.isEmpty();
    }

}
