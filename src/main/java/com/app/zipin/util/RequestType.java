package com.app.zipin.util;

/**
 * Request kinds: RequestManager queues the cart events itself and passes ProductList to its
 * ProcessQueue.
 */
public enum RequestType {
    CartEventAdd, CartEventDelete,ProductList;
}
