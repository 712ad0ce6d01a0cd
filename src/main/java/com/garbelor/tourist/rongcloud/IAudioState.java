/*
 * Base for states whose handleMessage must be implemented; enter does nothing unless a subclass
 * overrides it.
 */
package com.garbelor.tourist.rongcloud;

abstract class IAudioState {

    void enter() {}

    abstract void handleMessage(AudioStateMessage message);

}
