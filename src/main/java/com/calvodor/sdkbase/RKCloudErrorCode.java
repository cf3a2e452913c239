package com.calvodor.sdkbase;

/**
 * Base of the modules' error code classes, which add their own codes.
 */
public class RKCloudErrorCode {
}
