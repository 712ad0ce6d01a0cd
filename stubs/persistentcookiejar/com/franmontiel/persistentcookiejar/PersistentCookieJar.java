// Stand-in for PersistentCookieJar (com.franmontiel, not served): an okhttp3 CookieJar keeping unexpired cookies in memory and in storage.
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookies from responses go to the cache and to the persistor, session cookies included, so a
 * session survives a restart of the app; the jar is filled from the persistor when made. Expired
 * cookies are dropped from both when next seen.
 */
public class PersistentCookieJar implements CookieJar {

    private final CookieCache cache;
    private final CookiePersistor persistor;

    public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        this.cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> live = new ArrayList<>();
        for (Cookie cookie : cookies) {
            (isExpired(cookie) ? expired : live).add(cookie);
        }
        // a cookie sent already expired is how a server deletes it
        persistor.removeAll(expired);
        // Session cookies are stored too; the library's jar persists only cookies whose
        // persistent() is true, so a session ends with the app there.
        persistor.saveAll(live);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> valid = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (isExpired(cookie)) {
                expired.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        if (!expired.isEmpty()) persistor.removeAll(expired);
        return valid;
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }
}
