/*
 * Lists the two statuses a SystemEvent can be built with.
 */
package com.dradavo.content.util;

public enum SystemEventStatus {
	
	BEANS_AVAILABLE,
	SYSTEM_DESTORY
}
