/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.bribevia.zlogbook;

public abstract class AbstractPlaceholder {
}
