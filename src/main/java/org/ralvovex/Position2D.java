/*
 * Mutable pair of float offsets on two axes, both starting at zero.
 */
package org.ralvovex;

public class Position2D {
	public float offsetX = 0;
	public float offsetY = 0;

}
