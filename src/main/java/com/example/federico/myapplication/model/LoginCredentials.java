/*
 * Plain holder for a username and password pair.
 */
package com.example.federico.myapplication.model;

public class LoginCredentials
{
    public String username;

    public String password;
}
