package com.syverel.loner;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class Util {
    /**
     * A new client for each request. The caller sets its timeouts and headers.
     */
    public static HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }
}
