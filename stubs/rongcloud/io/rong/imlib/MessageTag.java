// Stand-in for the RongCloud IMLib SDK (not served): names the object name of a message content class.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks the flag() that RongCloud's MessageTag has for stored and counted messages.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** The object name, e.g. "RC:TxtMsg"; a Message takes it from its content's class. */
    String value();
}
