package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class AddOptions (see README, Cognos report jobs). */
public class AddOptions {
	UpdateActionEnum updateAction;
	public void setUpdateAction(UpdateActionEnum updateAction) { this.updateAction = updateAction; }
}
