// Stand-in for the communicator, the bridge between the engine and native plug-ins: a small
// working replacement with the members that the plug-in calls.
package com.caltato.communicator.vo;

public class GpmCommunicatorMessage {
    public String domain;
    public String data;
    public String extra;

    public GpmCommunicatorMessage(String domain, String data, String extra) {
        this.domain = domain;
        this.data = data;
        this.extra = extra;
    }
}
