/*
 * Checked exception with only a default constructor, so callers must declare or catch it.
 */
package com.company.product.services.event.core;

public class EventServiceException extends Exception {
}
