/*
 * Empty class, used as the type of Armature's boundingBox field.
 */
package org.app.skeleton;

public class Placeholder
{
}
