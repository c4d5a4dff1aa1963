/*
 * Stand-in for the search SDK's AMapException (com.amap.api.services.core): the checked error that
 * Inputtips.requestInputtips declares.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {

	public AMapException(String message) {
		super(message);
	}
}
