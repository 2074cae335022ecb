/*
 * Stand-in for the Facebook SDK's HttpMethod (a sign-in service), called members only.
 */
package com.facebook;

public enum HttpMethod
{
    GET,
    POST,
    DELETE
}
