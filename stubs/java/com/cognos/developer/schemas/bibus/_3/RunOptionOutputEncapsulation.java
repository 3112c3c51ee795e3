package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class RunOptionOutputEncapsulation (see README, Cognos report jobs). */
public class RunOptionOutputEncapsulation extends RunOption {
	OutputEncapsulationEnum value;
	public void setValue(OutputEncapsulationEnum value) { this.value = value; }
}
