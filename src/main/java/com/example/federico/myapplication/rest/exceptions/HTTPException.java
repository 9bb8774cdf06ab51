/*
 * Checked exception that carries an HTTP status code and its own error text, apart from the
 * Throwable message and cause. Each constructor passes a different argument set to the super
 * constructor, then stores the code and text through the setters.
 */
package com.example.federico.myapplication.rest.exceptions;

public class HTTPException extends Exception{

    private static final long serialVersionUID = 1L;
    private int statusCode = 0;
    /**
     * Separate from getMessage(): the two-argument constructor leaves the Throwable message null
     * while this field still holds the text.
     */
    private String errorMessage;

    public HTTPException(int httpResponseCode, String errorMessage) {
        super();
        this.setStatusCode(httpResponseCode);
        this.setErrorMessage(errorMessage);
    }

    public HTTPException(int statusCode, String errorMessage, String message) {
        super(message);
        this.setStatusCode(statusCode);
        this.setErrorMessage(errorMessage);
    }

    public HTTPException(int statusCode, String errorMessage, String message, Throwable e) {
        super(message, e);
        this.setStatusCode(statusCode);
        this.setErrorMessage(errorMessage);
    }

    /**
     * With only a cause, getMessage() returns the cause's toString(), or null if the cause is
     * null.
     */
    public HTTPException(int statusCode, String errorMessage, Throwable e) {
        super(e);
        this.setStatusCode(statusCode);
        this.setErrorMessage(errorMessage);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
