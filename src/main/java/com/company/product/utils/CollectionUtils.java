/*
 * True only for a non-null collection holding at least one element.
 */
package com.company.product.utils;

import java.util.Collection;

public final class CollectionUtils {

  private CollectionUtils() {
  }

  public static boolean isNotNullAndNotEmpty(Collection<?> collection) {
    return collection != null && !collection.isEmpty();
  }
}
