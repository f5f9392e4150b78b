package com.gardenor.blitz;

/**
 * The listener MediaEngine.Init registers with the engine: it hands each event the engine raises
 * to the app's EngineEventHandler. With a null handler, events are dropped.
 */
public class EngineEventListenerWrapper extends EngineEventListener {
    private EngineEventHandler callbackHandler = null;

    public EngineEventListenerWrapper(EngineEventHandler handler) {
        callbackHandler = handler;
    }

    @Override
    public void onEvent(EngineEvent event) {
        if (callbackHandler != null) {
            callbackHandler.onMediaEngineEvent(event);
        }
    }
}
