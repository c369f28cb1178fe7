/*
 * Scene ids held as strings; for example, MAIN_UI is "1".
 */
package com.belmeno.mgpa.toolkit.constant;

/**
 * Game scenes the game reports to the SDK.
 */
public enum SceneID {
    MAIN_UI("1");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
