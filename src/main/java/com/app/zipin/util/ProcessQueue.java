/*
 * Pages a product listing through ProductListRequest items. configure sets the filters, sort, page
 * size and total, enqueue records the paging window of each request it queues, and startNext moves
 * the oldest queued request into running and prepares it, with at most one running at a time. When
 * a request finishes, onFinished takes the total from the first response and calls fillQueue to
 * queue the next page.
 */
package com.app.zipin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class ProcessQueue {

    ArrayList<ProcessItem> queued = new ArrayList<>();

    ArrayList<ProcessItem> running = new ArrayList<>();

    int maxQueued=10;

    int start;

    int end;

    String search;

    String filterKey;

    String filterValue;

    String sortField;

    String brands;

    String sortDirection;

    CartListener callback;

    Context context;

    SharedPreferences prefs;

    int total;

    int increment;

    /**
     * Advances the window by one increment before building the request, e.g. end 20 and increment
     * 20 give a request for 20 to 40. Returns null while total is 0, once end reaches total, or
     * when ten requests are already queued.
     */
    public ProcessItem createEntry(SharedPreferences prefs, Context context){
        ProductListRequest item = null;
        if(total > 0) {
            if (end < total &&  queued.size() < maxQueued) {
                start=end;
                end=end+increment;
                item = new ProductListRequest(prefs, context);
                item.setFilterKey(filterKey);
                item.setFilterValue(filterValue);
                item.setStartIndex(start);
                item.setEndIndex(end);
                item.setBrands(brands);
                item.setSortField(sortField);
                item.setSearch(search);
                item.setSortDirection(sortDirection);
                item.setCallback(callback);
            }
        }


        return item;
    }

    public void fillQueue(){
        // Acts only while start is 0, so it adds a page just after the first one; enqueue then
        // sets start to the new page's start, which stops further fills.
        if((start == 0) && (end < total)) {
            ProcessItem item = createEntry(prefs, context);
            if(item != null) {
                enqueue(item);
            }
        }
    }

    public void setContext(Context context){
      this.context=context;
    }

    public void setPrefs(SharedPreferences prefs){
      this.prefs=prefs;
    }

    public void setCallback(CartListener callback){
      this.callback=callback;
    }



    public void enqueue(ProcessItem item){


        // Each queued item must be a ProductListRequest or this cast throws, and its window
        // becomes the queue's current start, end and increment.
        ProductListRequest request = (ProductListRequest) item;

        filterKey = request.getFilterKey();
        filterValue = request.getFilterValue();
        start = request.getStartIndex();
        end = request.getEndIndex();
        increment = end - start;
        brands = request.getBrands();
        search = request.getSearch();
        sortField = request.getSortField();
        sortDirection = request.getSortDirection();


        queued.add(item);

    }

    public void configure(String filterKey, String filterValue, int end, int increment, int total, String brands, String sortField, String sortDirection, String search, CartListener callback){
        this.filterValue=filterValue;
        this.filterKey=filterKey;
        this.end=end;
        this.increment=increment;
        this.total=total;
        this.brands=brands;
        this.sortField=sortField;
        this.sortDirection=sortDirection;
        this.search=search;
        this.callback=callback;
    }

    public void startNext(){
        if(queued.size() > 0 ) {
            if(running.size() < 1) {
                ProcessItem item = queued.get(0);
                ProductListRequest request = (ProductListRequest) item;

                Log.d("ProcessQueue", "pe start end="+request.getStartIndex() + "," + request.getEndIndex());

                item.prepare();
                queued.remove(0);
                running.add(item);
            }
        }
    }

    public void onFinished(ProcessItem item){
        // total stays 0 until the first finished request supplies its count, and later requests
        // keep that value.
        if(total == 0){
            ProductListRequest request = (ProductListRequest) item;
            total = request.getTotalCount();
        }

        running.remove(item);
        fillQueue();
    }

    public void reset(){
        start=0;
        end=start + increment;
        total=0;
    }

    /**
     * While total is still 0 this is true for any non-negative end.
     */
    public boolean isComplete(){
        return end >= total;
    }


    public boolean isEmpty(){
        return queued.size() < 1;
    }
}
