// Stand-in for the Votifier plug-in's vote event, written from what the VoteScript plug-in calls (see README.md).
package com.vexsoftware.votifier.model;

public class Vote {
    private final String serviceName;
    private final String username;
    private final String timeStamp;

    public Vote(String serviceName, String username, String timeStamp) {
        this.serviceName = serviceName;
        this.username = username;
        this.timeStamp = timeStamp;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getUsername() {
        return username;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
