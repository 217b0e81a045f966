/*
 * Unchecked exception with a message, thrown for a schedule type that getNextRunDate refuses.
 */
package com.company.product.services.util.schedule.core;

public class InvalidScheduleException extends RuntimeException {

	public InvalidScheduleException(String message) {
		super(message);
	}
}
