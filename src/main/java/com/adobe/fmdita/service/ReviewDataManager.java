/*
 * Declares an empty review data service contract with no methods.
 */
package com.adobe.fmdita.service;

public interface ReviewDataManager {
}
