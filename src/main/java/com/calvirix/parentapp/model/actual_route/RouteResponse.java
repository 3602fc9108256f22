/*
 * Wraps the list of DataPoint records as one response; the list stays null until setData runs.
 */
package com.calvirix.parentapp.model.actual_route;

import java.util.List;

public class RouteResponse {
    private List<DataPoint> Data;

    public List<DataPoint> getData() {
        return Data;
    }

    public void setData(List<DataPoint> data) {
        this.Data = data;
    }
}
