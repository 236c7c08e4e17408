// Stand-in for the Facebook SDK's Response (com.facebook), which can't be had here.
// Its callers read only the result that comes with it.
package com.facebook;

/**
 * Unlike the SDK's Response, this one carries no error or graph object.
 */
public class Response
{
}
