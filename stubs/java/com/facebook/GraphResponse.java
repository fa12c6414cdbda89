// Stand-in for the Facebook SDK's GraphResponse (not served here): the answer to a GraphRequest.
package com.facebook;

public class GraphResponse {
    private final GraphRequest request;

    GraphResponse(GraphRequest request) {
        this.request = request;
    }

    public GraphRequest getRequest() {
        return request;
    }
}
