package com.example.federico.myapplication.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request for RESTTasks: where to send it, the body (null for none) and the headers.
 */
public class Request
{
    public Link link;
    public String body;
    public Map<String, List<String>> headers;

    public void setBody(String body)
    {
        this.body = body;
    }

    public void addHeader(String name, String value)
    {
        if(headers == null)
            headers = new HashMap<>();
        if(!headers.containsKey(name))
            headers.put(name, new ArrayList<String>());
        headers.get(name).add(value);
    }
}
