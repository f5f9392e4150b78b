/*
 * Stand-in for the media engine's native binding (SWIG proxies over the blitz library, which no
 * registry serves): the first audio from a user arrived; the app reads nothing from it.
 */
package com.gardenor.blitz;

public class EngineFirstAudioEvent extends EngineEvent {
}
