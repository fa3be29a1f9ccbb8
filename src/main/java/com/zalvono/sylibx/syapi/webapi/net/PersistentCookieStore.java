/*
 * Implements java.net.CookieStore over an in-memory map from URI to cookie set, guarded by the
 * store's own monitor and by a read-write lock inside CookieData. Cookies are filed under a URI
 * rebuilt from the cookie's domain and path. Lookups return unexpired cookies whose key matches
 * the request's scheme, host and path. add, a successful remove and removeAll each call
 * onCookieChanged, which tells the optional listener. setAllCookies and getAllCookies copy by
 * cloning each cookie, letting a caller save or restore the table without sharing cookie objects;
 * neither notifies the listener.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PersistentCookieStore implements CookieStore {
    private static final String TAG = PersistentCookieStore.class.getSimpleName();

    private final CookieData mCookieData;
    private OnCookieChangedListener mOnCookieChangedListener;

    public PersistentCookieStore() {
        mCookieData = new CookieData();
    }

    public void setOnCookieChangedListener(OnCookieChangedListener listener) {
        mOnCookieChangedListener = listener;
    }

    public void notifyOnCookieChanged() {
        if (mOnCookieChangedListener != null) {
            mOnCookieChangedListener.onCookieChanged();
        }
    }

    /**
     * Replaces the whole table with clones of the given cookies; null sets are skipped and cookies
     * whose clone fails are dropped.
     */
    public void setAllCookies(Map<URI, Set<HttpCookie>> cookies) {
        mCookieData.setAllCookies(cookies);
    }

    /**
     * Returns clones, so changing the returned map or cookies leaves the store unchanged.
     */
    public Map<URI, Set<HttpCookie>> getAllCookies() {
        return mCookieData.getAllCookies();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // When the cookie has a domain, the key comes from that domain and the cookie path rather
        // than from the request URI; remove rebuilds the key the same way.
        uri = cookieUri(uri, cookie);
        mCookieData.add(uri, cookie);
        onCookieChanged();
    }

    /**
     * With no domain, the request URI is kept as given. Otherwise .example.com becomes host
     * example.com, a null path becomes /, a missing scheme becomes http, and query and fragment
     * are dropped. If the URI cannot be built, a warning is logged and the original URI is used.
     */
    private static URI cookieUri(URI uri, HttpCookie cookie) {
        if (cookie.getDomain() != null) {
            String domain = cookie.getDomain();
            // Six is the length of .local, so [fe80::1].local leaves [fe80::1].
            if (domain.endsWith(".local") && domain.startsWith("[")) {
                // Strip the ".local" suffix from a bracketed address domain
                domain = domain.substring(0, domain.length() - 6);
            }
            if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            try {
                uri = new URI(
                        (uri.getScheme() == null ? "http" : uri.getScheme()),
                        domain,
                        (cookie.getPath() == null ? "/" : cookie.getPath()),
                        null
                );
            } catch (URISyntaxException e) {
                Log.w(TAG, "cookieUri", e);
            }
        }
        return uri;
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        // Matches by scheme, host and path against every stored key, not by exact key, and leaves
        // out expired cookies.
        return mCookieData.getValidCookies(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return mCookieData.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return mCookieData.getURIs();
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The URI is rebuilt as add rebuilt it, so a cookie with a domain is found under the URI it
        // was added with.
        boolean removeRet = mCookieData.remove(cookieUri(uri, cookie), cookie);
        // The listener hears only of real removals; a miss just returns false.
        if (removeRet) {
            onCookieChanged();
        }
        return removeRet;
    }

    @Override
    public boolean removeAll() {
        // Always returns true and notifies the listener, even when the store was already empty.
        synchronized (this) {
            mCookieData.clear();
            onCookieChanged();
        }
        return true;
    }

    /**
     * Subclasses can override this to react to changes; by default it only forwards to the
     * listener.
     */
    protected void onCookieChanged() {
        notifyOnCookieChanged();
    }

    /**
     * Owns the cookie map, and every method that touches it takes the read or write lock. getURIs,
     * getCookies and getValidCookies return new lists holding the stored cookie objects
     * themselves, while getAllCookies returns clones. getCookies calls getValidCookies while
     * already holding the read lock, which the reentrant lock allows.
     */
    protected static class CookieData {
        private final Map<URI, Set<HttpCookie>> allCookies;
        private final ReentrantReadWriteLock cookiesLock;
        private final Lock cookiesReadLock;
        private final Lock cookiesWriteLock;

        public CookieData() {
            allCookies = new HashMap<>();
            cookiesLock = new ReentrantReadWriteLock();
            cookiesReadLock = cookiesLock.readLock();
            cookiesWriteLock = cookiesLock.writeLock();
        }

        public Map<URI, Set<HttpCookie>> getAllCookies() {
            Map<URI, Set<HttpCookie>> result = new HashMap<>();
            cookiesReadLock.lock();
            try {
                deepCopyMapCookie(result, allCookies);
            } finally {
                cookiesReadLock.unlock();
            }
            return result;
        }

        public void setAllCookies(Map<URI, Set<HttpCookie>> cookies) {
            cookiesWriteLock.lock();
            try {
                deepCopyMapCookie(allCookies, cookies);
            } finally {
                cookiesWriteLock.unlock();
            }
        }

        public void clear() {
            cookiesWriteLock.lock();
            try {
                allCookies.clear();
            } finally {
                cookiesWriteLock.unlock();
            }
        }

        public List<URI> getURIs() {
            List<URI> ret = new ArrayList<>();
            cookiesReadLock.lock();
            try {
                ret.addAll(allCookies.keySet());
            } finally {
                cookiesReadLock.unlock();
            }
            return ret;
        }


        public void add(URI uri, HttpCookie cookie) {
            cookiesWriteLock.lock();
            try {
                // A key's set is created on first use and is never removed once it empties, so
                // getURIs can list keys that have no cookies.
                Set<HttpCookie> cookies = allCookies.get(uri);
                if (cookies == null) {
                    cookies = new HashSet<>();
                    allCookies.put(uri, cookies);
                }
                // Remove an equal cookie first so the new one replaces it
                cookies.remove(cookie);
                cookies.add(cookie);
            } finally {
                cookiesWriteLock.unlock();
            }
        }

        @SuppressWarnings("SuspiciousMethodCalls")
        public boolean remove(URI uri, HttpCookie cookie) {
            cookiesWriteLock.lock();
            try {
                Set<HttpCookie> cookies = allCookies.get(uri);
                // False when the key has no set or its set holds no equal cookie.
                return (cookies != null && cookies.remove(cookie));
            } finally {
                cookiesWriteLock.unlock();
            }
        }


        /**
         * A stored entry applies when its scheme and host equal the request's, ignoring case, and
         * its path is null, / or path-matches the request path. Collecting into a set returns a
         * cookie that sits under two matching keys only once.
         */
        private List<HttpCookie> getValidCookies(URI uri) {
            Set<HttpCookie> ret = new HashSet<>();
            cookiesReadLock.lock();
            try {
                for (Map.Entry<URI, Set<HttpCookie>> entry : allCookies.entrySet()) {
                    URI entryURI = entry.getKey();
                    boolean targetSchemeEquals = entryURI.getScheme().equalsIgnoreCase(uri.getScheme());
                    boolean targetHostEquals = entryURI.getHost().equalsIgnoreCase(uri.getHost());

                    if (targetSchemeEquals && targetHostEquals) {
                        // Example: for a request to path /a/b, entries under no path, /, /a or /a/b
                        // match, but /ab or /a/b/c do not.
                        if ((entryURI.getPath() == null) || (entryURI.getPath().equals("/")) || pathMatches(entryURI.getPath(), uri.getPath())) {
                            // Expired cookies are not sent.
                            for (HttpCookie cookie : allCookies.get(entryURI)) {
                                if (!cookie.hasExpired()) {
                                    ret.add(cookie);
                                }
                            }
                        }
                    }

                }
            } finally {
                cookiesReadLock.unlock();
            }
            return new ArrayList<>(ret);
        }


        /**
         * Each stored key is used as a request URI, and a key matches itself, so the result is the
         * unexpired cookies with duplicates merged.
         */
        public List<HttpCookie> getCookies() {
            Set<HttpCookie> ret = new HashSet<>();
            cookiesReadLock.lock();
            try {
                for (Map.Entry<URI, Set<HttpCookie>> entry : allCookies.entrySet()) {
                    // With keys h/ and h/a, cookies under h/ are found for both keys; the set keeps
                    // each once.
                    ret.addAll(getValidCookies(entry.getKey()));
                }
            } finally {
                cookiesReadLock.unlock();
            }
            return new ArrayList<>(ret);
        }

        /** The request path is the cookie's path or lies below it (RFC 6265, 5.1.4). */
        private static boolean pathMatches(String cookiePath, String requestPath) {
            // /docs matches /docs and /docs/x but not /docsx; /docs/ matches /docs/x through its
            // trailing slash.
            return requestPath != null && requestPath.startsWith(cookiePath)
                    && (requestPath.length() == cookiePath.length() || cookiePath.endsWith("/")
                    || requestPath.charAt(cookiePath.length()) == '/');
        }

        /**
         * Clears dst first, so dst ends up holding only src's keys; a cookie whose clone throws or
         * is not an HttpCookie is left out of its copied set.
         */
        private static void deepCopyMapCookie(Map<URI, Set<HttpCookie>> dst, Map<URI, Set<HttpCookie>> src) {
            dst.clear();

            for (URI uri : src.keySet()) {
                Set<HttpCookie> srcCookieSet = src.get(uri);
                if (srcCookieSet == null) {
                    continue;
                }
                Set<HttpCookie> dstCookieSet = new HashSet<>();
                for (HttpCookie srcCookie : srcCookieSet) {
                    try {
                        Object clonedObj = srcCookie.clone();
                        if (clonedObj instanceof HttpCookie) {
                            dstCookieSet.add((HttpCookie) clonedObj);
                        }
                    } catch (Throwable e) {
                        String cookieName = (srcCookie == null ? "<null>" : srcCookie.getName());
                        Log.w(TAG, "Deep clone failed : " + cookieName, e);
                        // Intentionally NOT put to dstCookieSet
                    }
                }
                dst.put(uri, dstCookieSet);
            }
        }
    }

    public interface OnCookieChangedListener {
        void onCookieChanged();
    }
}
