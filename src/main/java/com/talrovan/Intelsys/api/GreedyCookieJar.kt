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

    internal fun clear() {
        cookieStore.clear()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Stored cookies are replaced by same-named ones from the response; with nothing stored yet, all are kept
        cookieStore[url.host]?.map { old -> cookies.find { it.name == old.name } ?: old }
                .let { list -> list?.let { cookieStore.put(url.host, it) } }
                ?: run { cookieStore.put(url.host, cookies) }
    }

    /**
     * A host with nothing stored gets a new empty list.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore[url.host] ?: ArrayList()
}
