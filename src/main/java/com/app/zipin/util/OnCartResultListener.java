/*
 * Callback that CartFetchTask hands the raw cart response to, instead of handling the response
 * itself.
 */
package com.app.zipin.util;

import com.app.zipin.model.ApiResponse;

public interface OnCartResultListener {
    public void onCartResult(ApiResponse dataSource);
}
