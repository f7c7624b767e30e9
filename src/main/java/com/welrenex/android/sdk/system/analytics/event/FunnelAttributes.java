/*
 * Collects funnel tracking fields in a map under the keys funnelId, funnelStep, remark and, with
 * the four-argument constructor, campaignTypeID, for use as event attributes.
 */
package com.welrenex.android.sdk.system.analytics.event;

import java.util.HashMap;
import java.util.Map;

public final class FunnelAttributes {
	
	/**
	 * A HashMap, so null arguments are kept as entries with null values.
	 */
	private HashMap attributes;
	
	public FunnelAttributes() {
		this.attributes = new HashMap();
	}
	
	public FunnelAttributes(String funnelId, String funnelStep, String remark) {
		this.attributes = new HashMap();
		this.setFunnelId(funnelId);
		this.setFunnelStep(funnelStep);
		this.setRemark(remark);
	}
	
	public FunnelAttributes(String funnelId, String funnelStep, String remark, String campaignTypeId) {
		this.attributes = new HashMap();
		this.setFunnelId(funnelId);
		this.setFunnelStep(funnelStep);
		this.setRemark(remark);
		this.attributes.put("campaignTypeID", campaignTypeId);
	}
	
	private void setFunnelId(String funnelId) {
		this.attributes.put("funnelId", funnelId);
	}
	
	private void setFunnelStep(String funnelStep) {
		this.attributes.put("funnelStep", funnelStep);
	}
	
	private void setRemark(String remark) {
		this.attributes.put("remark", remark);
	}
	
	/**
	 * Returns the live map, so changes the caller makes show up in this object and in toString.
	 */
	public final Map getAttributes() {
		return this.attributes;
	}
	
	public final String toString() {
		return this.attributes.toString();
	}
	
}
