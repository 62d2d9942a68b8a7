package com.r3.enm.signingpluginapi.common;

/**
 * Base interface of every signing plugin. A plugin is created through its no-args constructor and
 * started once, before it is used.
 */
public interface StartablePlugin {

    /**
     * Starts the plugin
     */
    void start();
}
