/*
 * Declares a public class with no fields, methods or behaviour.
 */
package org.ralvovex;

public class EmptyMarker {
}
