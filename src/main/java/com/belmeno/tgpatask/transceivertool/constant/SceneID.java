/*
 * Each constant maps to the scene string the rest of the SDK uses; for example,
 * MAIN_UI.getSceneID() returns "mainUI".
 */
package com.belmeno.tgpatask.transceivertool.constant;

/**
 * Scenes the SDK is started in; other scenes reach it as plain strings through updateScene.
 */
public enum SceneID {
    START("start"),
    MAIN_UI("mainUI");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
