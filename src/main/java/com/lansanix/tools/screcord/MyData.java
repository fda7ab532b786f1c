/*
 * Single shared instance that builds API addresses by joining one fixed base address, a
 * "/tipscharge/" or "/adinit/" segment, and the caller's suffix.
 */
package com.lansanix.tools.screcord;

public class MyData {
    private static  MyData myData = new MyData();
    private final String base_url="http://api.host.example:8888";
    public static MyData get() {
        return myData;
    }
    public String getApi(String str) {
        return base_url + "/tipscharge/" + str;
    }

    public String getApiByRt(String str) {
        return base_url + "/adinit/" + str;
    }
}
