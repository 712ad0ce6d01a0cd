// Stand-in for PersistentCookieJar (com.franmontiel, not served): a cookie cache keeping one cookie per name, domain and path.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements CookieCache {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public SetCookieCache() {
    }

    static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    @Override
    public synchronized void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            String key = key(cookie);
            cookies.remove(key);
            cookies.put(key, cookie);
        }
    }

    /** Iterates over a snapshot; remove() drops the cookie from the cache. */
    @Override
    public synchronized Iterator<Cookie> iterator() {
        final Iterator<Cookie> snapshot = new ArrayList<>(cookies.values()).iterator();
        return new Iterator<Cookie>() {
            private Cookie current;

            @Override
            public boolean hasNext() {
                return snapshot.hasNext();
            }

            @Override
            public Cookie next() {
                current = snapshot.next();
                return current;
            }

            @Override
            public void remove() {
                synchronized (SetCookieCache.this) {
                    if (cookies.get(key(current)) == current) cookies.remove(key(current));
                }
            }
        };
    }
}
