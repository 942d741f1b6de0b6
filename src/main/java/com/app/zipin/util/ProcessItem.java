/*
 * Base type for a queued request: subclasses implement the preparation, execution, chaining and
 * cancellation steps, while schedule() hands control back to the request manager once the work is
 * done.
 */
package com.app.zipin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.zipin.model.ApiResponse;

public abstract class ProcessItem  {

    public boolean started;

    public boolean done;

    RequestListener taskRunner;

    ApiResponse dataSource;

    public RequestType requestType;

    Context context;

    SharedPreferences prefs;

    RequestManager scheduler;

    public void setScheduler(RequestManager scheduler){
        this.scheduler=scheduler;
    }

    public abstract void chainFrom(ProcessItem item);

    public abstract boolean canChainWith(ProcessItem item);

   public abstract void prepare();

   public abstract boolean hasNext();

   public abstract boolean isReady();

   public abstract void cancel();

   public abstract boolean isCancelled();

   public abstract ProcessItem getNext();

   public abstract void execute();

   public abstract void finish();

   public abstract ProductAdapter getResult();

   boolean failed;

   String errorMessage;

   /**
    * Falls back to the RequestManager singleton when no scheduler was set, and removes this item
    * before asking the manager to process the rest of its queue.
    */
   public void schedule(){
       if(scheduler == null){
           scheduler = RequestManager.getInstance();
       }

       scheduler.removeRequest(this);

       scheduler.processQueue();
   }
}
