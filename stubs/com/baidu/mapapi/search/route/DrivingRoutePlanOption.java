/*
 * Stand-in for the Baidu map search SDK: a driving route request (two ends and a policy, kept as given).
 */
package com.baidu.mapapi.search.route;

public class DrivingRoutePlanOption {

	public enum DrivingPolicy {
		ECAR_DIS_FIRST
	}

	PlanNode from;
	PlanNode to;
	DrivingPolicy policy;

	public DrivingRoutePlanOption from(PlanNode from) {
		this.from = from;
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		this.to = to;
		return this;
	}

	public DrivingRoutePlanOption policy(DrivingPolicy policy) {
		this.policy = policy;
		return this;
	}
}
