/*
 * Handler base class that stores a target object for its subclasses to use when handling messages.
 */
package com.welreto.triary.ui;

import android.os.Handler;

public class GetResponseHandler<T> extends Handler {
    protected final T mTarget;

    public GetResponseHandler(T act) {
        this.mTarget = act;
    }
}
