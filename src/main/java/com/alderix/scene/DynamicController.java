/*
 * Contract for timed scene changes kept per light group key: each entry maps to a scene key and a
 * duration in seconds, and a group's entry can be saved to and restored from JSON text.
 */
package com.alderix.scene;

import java.util.HashMap;

/**
 *
 * DynamicController defines the dynamic transformation of the lamp.
 *
 */
public interface DynamicController {

    HashMap<String, String> getDynamics();

    HashMap<String, DynamicInfo> getAllDynamics();

    void addDynamic(String lightGroupKey, String scenekey);

    void addDynamic(String lightGroupKey, String scenekey, int second);

    void modifyDynamic(String lightGroupKey, String scenekey, int second);

    void removeDynamic(String lightGroupKey);

    String saveDynamicToJson(String scenekey);

    void restoreDynamicFromJson(String JSON);
}
