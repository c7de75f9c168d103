package com.talrovan.Intelsys.api

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookies are keyed by host alone, so path, domain and expiry are never checked when they are sent
 * back.
 */
class GreedyCookieJar : CookieJar {

    private val cookieStore = HashMap<String, List<Cookie>>()

    @Synchronized
    internal fun clear() {
        cookieStore.clear()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Stored cookies are replaced by same-named ones from the response and new names are added; with nothing stored yet, all are kept
        cookieStore[url.host]?.filter { old -> cookies.none { it.name == old.name } }
                .let { list -> list?.let { cookieStore.put(url.host, it + cookies) } }
                ?: run { cookieStore.put(url.host, cookies) }
    }

    /**
     * A host with nothing stored gets a new empty list.
     */
    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore[url.host] ?: ArrayList()
}
