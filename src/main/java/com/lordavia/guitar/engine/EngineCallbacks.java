/*
 * Each callback is called once per stopRecording or saveRecording call, before that call returns.
 */
package com.lordavia.guitar.engine;

/**
 * What the engine reports back, on the caller's thread.
 */
public interface EngineCallbacks {

    interface RecordingCallback {
        void onSuccess();

        void onFailure();
    }

    interface SaveCallback {
        /**
         * @param filePath the written file, or null when writing failed
         */
        void onSaved(String filePath);
    }
}
