/*
 * Abstract handler for a login attempt: one method receives a LoginToken, and the other two
 * receive a general Exception or an HTTPException.
 */
package com.example.federico.myapplication.rest.callbacks;

import com.example.federico.myapplication.model.LoginToken;
import com.example.federico.myapplication.rest.exceptions.HTTPException;

public abstract class LoginCallback {
    public abstract void onLoginSuccess(LoginToken loginToken);
    public abstract void onLoginError(Exception e);
    public abstract void onLoginHTTPError(HTTPException e);
}
