package com.renvovia.plugins.rsacollectormanager;

/**
 * Values are passed as strings into the RSA collector properties in getRSACollectorProperties.
 */
public class RSAAdaptiveAuthenticationProperties {
	// attributi facoltativi per la raccolta info dal servizio di RSA
	public static final int CONFIGURATION_VALUE = 2;
	public static final int TIMEOUT_VALUE = 1;
	public static final int SILENT_PERIOD_VALUE = 3;
	public static final int BEST_AGE_VALUE = 3;
	public static final int MAX_AGE_VALUE = 2;
	public static final int MAX_ACCURACY_VALUE = 100;
}
