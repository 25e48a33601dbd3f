package com.caltato.webviewplugin.vo;

/**
 * The JSON that crosses the communicator in both directions: the engine's commands carry scheme
 * and data, the plug-in's events add callback and callbackType. Gson leaves null fields out.
 */
public class WebViewMessage {
    public String scheme;
    public int callback;
    public int callbackType;
    public String data;
    public String extra;
    public String error;
}
