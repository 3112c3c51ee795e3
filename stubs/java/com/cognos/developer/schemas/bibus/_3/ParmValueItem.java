package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class ParmValueItem (see README, Cognos report jobs). */
public abstract class ParmValueItem {
}
