/*
 * Empty interface that declares nothing for implementers to provide.
 */
package com.company.product.services.event.core.interfaces;

public interface GenericEventListener {
}
