/*
 * Checked exception thrown when a presented player lock token is not current.
 */
package com.cydara.cueme.platform;

public class InvalidLockException extends Exception {
	public InvalidLockException() {
		super();
	}

	public InvalidLockException(String message) {
		super(message);
	}
}
