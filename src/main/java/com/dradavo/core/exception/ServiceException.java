/*
 * Checked exception of the data layer, carrying the underlying cause and its message.
 */
package com.dradavo.core.exception;

/**
 * 数据服务层异常
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
