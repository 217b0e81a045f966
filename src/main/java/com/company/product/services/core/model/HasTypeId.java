/*
 * Marker interface with no members, so implementing it adds no contract.
 */
package com.company.product.services.core.model;

public interface HasTypeId {
}
