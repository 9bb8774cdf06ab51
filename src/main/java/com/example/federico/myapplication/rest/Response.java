package com.example.federico.myapplication.rest;

import com.example.federico.myapplication.rest.exceptions.HTTPException;

import java.util.List;
import java.util.Map;

/**
 * What RESTTasks got back: the body and headers of a 2xx answer, or the HTTPException of any other
 * outcome.
 */
public class Response
{
    public String body;
    private Map<String, List<String>> headers;
    private HTTPException exception;

    public void setBody(String body)
    {
        this.body = body;
    }

    public void setHeaders(Map<String, List<String>> headers)
    {
        this.headers = headers;
    }

    public void setException(HTTPException exception)
    {
        this.exception = exception;
    }

    public boolean hasHTTPException()
    {
        return exception != null;
    }

    public HTTPException getException()
    {
        return exception;
    }
}
