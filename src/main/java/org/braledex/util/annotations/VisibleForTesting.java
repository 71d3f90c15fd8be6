package org.braledex.util.annotations;

/**
 * Indicates that an element is more visible than it would be otherwise, so that tests can use it.
 */
public @interface VisibleForTesting {
}
