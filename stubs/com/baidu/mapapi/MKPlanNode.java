/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): start or end of a route search. */
package com.baidu.mapapi;

public class MKPlanNode {
    public GeoPoint pt;
    public String name;

    public MKPlanNode() {
    }
}
