package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class Sort (see README, Cognos report jobs). */
public class Sort {
	OrderEnum order;
	public void setOrder(OrderEnum order) { this.order = order; }
	PropEnum propName;
	public void setPropName(PropEnum propName) { this.propName = propName; }
}
