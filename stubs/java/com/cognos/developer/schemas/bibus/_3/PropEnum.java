package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK enumeration PropEnum (see README, Cognos report jobs). */
public enum PropEnum { searchPath, defaultName, triggerName, triggerDescription, active, type }
