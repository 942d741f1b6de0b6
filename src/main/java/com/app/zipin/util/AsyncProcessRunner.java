/*
 * Runs one ProcessItem as an AsyncTask: onRequestDone stores the item and starts the task, the
 * item's execute runs on the background thread, and finish then schedule run afterwards on the
 * main thread.
 */
package com.app.zipin.util;

import android.os.AsyncTask;

public class AsyncProcessRunner extends AsyncTask<Void, Void, Void> implements RequestListener {

    ProcessItem item;

       protected Void runItem(Void... unused) {
        item.execute();
        return(null);
    }

    @Override
    public void onRequestDone(ProcessItem item) {
        // Stored before execute() because the background step reads this field.
        this.item=item;
        execute();
    }

    protected void deliverResult(Void result) {
        super.onPostExecute(result);

        item.finish();

        item.schedule();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return(runItem(params));
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }


}
