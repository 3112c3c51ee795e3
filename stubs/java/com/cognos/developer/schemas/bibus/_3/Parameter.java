package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class Parameter (see README, Cognos report jobs). */
public class Parameter extends BaseParameter {
}
