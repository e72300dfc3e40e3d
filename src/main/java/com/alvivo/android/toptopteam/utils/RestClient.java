/*
 * Sends GET and POST requests asynchronously through one shared AsyncHttpClient, prefixing each
 * relative path with BASE_URL. The caller's handler receives the result.
 */
package com.alvivo.android.toptopteam.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient 
{
  private static final String BASE_URL = "https://app-server.example/";

  private static AsyncHttpClient client = new AsyncHttpClient();

  public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
  {
      client.get(getAbsoluteUrl(url), params, responseHandler);
  }

  public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
  {
      client.post(getAbsoluteUrl(url), params, responseHandler);
  }

  /**
   * Plain concatenation, so "login" becomes BASE_URL followed by login. A path starting with a
   * slash would produce a double slash.
   */
  private static String getAbsoluteUrl(String relativeUrl) 
  {
      return BASE_URL + relativeUrl;
  }
}
