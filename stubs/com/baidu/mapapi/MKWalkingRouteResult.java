/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): result of a walking route search. */
package com.baidu.mapapi;

public class MKWalkingRouteResult {
    private final MKPlanNode start;
    private final MKRoutePlan plan;

    MKWalkingRouteResult(MKPlanNode start, MKPlanNode end) {
        this.start = start;
        this.plan = new MKRoutePlan(new MKRoute(start.pt, end.pt));
    }

    public MKRoutePlan getPlan(int i) {
        return i == 0 ? plan : null;
    }

    public MKPlanNode getStart() {
        return start;
    }
}
