/*
 * Declares an empty interface with no methods.
 */
package com.quaterio.license;

public interface Service {
}
