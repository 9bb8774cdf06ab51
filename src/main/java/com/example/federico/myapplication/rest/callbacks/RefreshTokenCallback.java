/*
 * Abstract handler for a token refresh, with the same shape as the login handler: success yields a
 * LoginToken, and failures arrive as an Exception or an HTTPException.
 */
package com.example.federico.myapplication.rest.callbacks;

import com.example.federico.myapplication.model.LoginToken;
import com.example.federico.myapplication.rest.exceptions.HTTPException;

public abstract class RefreshTokenCallback {
    public abstract void onRefreshTokenSuccess(LoginToken loginToken);
    public abstract void onRefreshTokenError(Exception e);
    /**
     * Receives the failures that carry an HTTP status code, which can be read through
     * getStatusCode().
     */
    public abstract void onRefreshTokenHTTPError(HTTPException e);
}
