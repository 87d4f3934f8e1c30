/*
 * Declares an empty public class with no fields or methods.
 */
package de.lantator.reactmath;

public class PlayStore {
}
