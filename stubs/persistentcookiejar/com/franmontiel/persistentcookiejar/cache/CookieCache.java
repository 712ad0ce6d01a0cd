// Stand-in for PersistentCookieJar (com.franmontiel, not served): the in-memory side of the jar.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    /** Adds the cookies; one with the same name, domain and path replaces the old one. */
    void addAll(Collection<Cookie> cookies);
}
