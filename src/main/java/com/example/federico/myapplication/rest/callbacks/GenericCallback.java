/*
 * Abstract handler with three outcomes: a success that receives a JSON string, a general
 * exception, or an HTTPException.
 */
package com.example.federico.myapplication.rest.callbacks;

import com.example.federico.myapplication.rest.exceptions.HTTPException;

public abstract class GenericCallback {
    public abstract void onSuccess(String json);
    public abstract void onError(Exception e);
    public abstract void onHTTPError(HTTPException e);
}
