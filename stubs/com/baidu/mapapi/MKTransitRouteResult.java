/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): result of a transit route search. */
package com.baidu.mapapi;

public class MKTransitRouteResult {
    private final MKPlanNode start;
    private final MKTransitRoutePlan plan;

    MKTransitRouteResult(MKPlanNode start, MKPlanNode end) {
        this.start = start;
        this.plan = new MKTransitRoutePlan(new MKRoute(start.pt, end.pt));
    }

    public MKTransitRoutePlan getPlan(int i) {
        return i == 0 ? plan : null;
    }

    public MKPlanNode getStart() {
        return start;
    }
}
