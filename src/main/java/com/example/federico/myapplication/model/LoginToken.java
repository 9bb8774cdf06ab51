/*
 * Plain holder for alias, id, level and token strings.
 */
package com.example.federico.myapplication.model;

public class LoginToken
{
    public String alias;

    public String id;

    public String level;

    public String token;
}
