/*
 * Holds a request's target URL and HTTP method, with the method names kept as string constants.
 */
package com.example.federico.myapplication.rest;

public class Link
{
    public String Href;
    public String Method;

    public interface Methods
    {
        String GET = "GET";
        String POST = "POST";
        String PUT = "PUT";
        String DELETE = "DELETE";
    }
}
