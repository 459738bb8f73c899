/*
 * Cloneable test that reports whether a given object matches.
 */
package com.quatetix.util;

public interface Selector extends Cloneable
{
  boolean match(Object object);

  Object clone();
}
