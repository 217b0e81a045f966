/*
 * Single-method contract for objects exposing a Long id; lambdas can implement it.
 */
package com.company.product.services.core.model;

public interface Identifiable {

  Long getId();
}
