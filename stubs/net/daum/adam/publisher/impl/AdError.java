/*
 * Stand-in for Daum Ad@m's AdError (no ad service is rebuilt here).
 */
package net.daum.adam.publisher.impl;

public enum AdError {
	AD_DOWNLOAD_ERROR_NOAD
}
