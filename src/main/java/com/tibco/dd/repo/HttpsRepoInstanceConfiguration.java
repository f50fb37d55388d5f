package com.tibco.dd.repo;

public class HttpsRepoInstanceConfiguration extends HttpRepoInstanceConfiguration {

    public void setHttpURL(String httpURL) {
        if (!httpURL.startsWith("https://")) {
            throw new IllegalArgumentException("Missing or invalid URL scheme for HTTPS repo instance configuration. Should be like: https://machineName");
        }

        mHttpURL = httpURL;
    }
}
