/*
 * Carries a message code in what and an optional payload in obj, built fresh by obtain.
 */
package com.garbelor.tourist.rongcloud;

public class AudioStateMessage {

    public int what;
    public Object obj;

    public static AudioStateMessage obtain() {
        return new AudioStateMessage();
    }

}
