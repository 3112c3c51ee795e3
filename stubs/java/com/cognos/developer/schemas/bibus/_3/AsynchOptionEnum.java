package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK enumeration AsynchOptionEnum (see README, Cognos report jobs). */
public enum AsynchOptionEnum { primaryWaitThreshold, secondaryWaitThreshold }
