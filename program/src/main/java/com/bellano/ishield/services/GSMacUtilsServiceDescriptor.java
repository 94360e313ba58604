package com.bellano.ishield.services;

/**
 * The service needs the same MacUtils native library as GSMacFileUtilsService.
 */
public class GSMacUtilsServiceDescriptor extends GSMacFileUtilsServiceDescriptor
{
}
