package com.alderix.scene;

/**
 *
 * SceneListener defines the interface of the refresh the scene.
 *
 */
public interface SceneListener {
    void scenesUpdated(int id, boolean isReset, String SceneKey);
}
