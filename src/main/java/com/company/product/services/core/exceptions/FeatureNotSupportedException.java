/*
 * Unchecked exception carrying a message, thrown when a requested case is unsupported.
 */
package com.company.product.services.core.exceptions;

public class FeatureNotSupportedException extends RuntimeException {

	public FeatureNotSupportedException(String message) {
		super(message);
	}
}
