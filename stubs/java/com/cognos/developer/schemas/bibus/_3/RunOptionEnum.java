package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK enumeration RunOptionEnum (see README, Cognos report jobs). */
public enum RunOptionEnum { saveOutput, saveAs, outputFormat, outputEncapsulation, prompt, outputPageOrientation, outputPageDefinition, printer, outputLocation }
