/*
 * Keeps a table of the APIs the server supports, keyed by name and guarded by a read-write lock,
 * so callers can look up an entry or check a version against its range. Reads hold the read lock
 * and return a copy or a single entry. putAll holds the write lock and replaces the whole table.
 * The "SYNO.API.Info" entry is seeded at creation and re-added on every putAll, so the info query
 * can always be resolved.
 */
package com.zalvono.sylibx.webapi.api

import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import java.io.IOException
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

class WebApiInfo {
    private val readWriteLock: ReadWriteLock = ReentrantReadWriteLock()
    private val readLock: Lock = readWriteLock.readLock()
    private val writeLock: Lock = readWriteLock.writeLock()

    private val map by lazy {
        HashMap<String, ApiInfoVo>().apply {
            put("SYNO.API.Info", ApiInfoVo(1, 1, "query.cgi"))
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    val apiMap: Map<String, ApiInfoVo> get() = readLock.withLock { map.toMap() }

    @Throws(IOException::class)
    fun get(name: String) = readLock.withLock { map[name] ?: throw IOException("Unsupported API: $name") }

    /**
     * True only when minVersion <= version <= maxVersion, so with minVersion 1 and maxVersion 3,
     * version 2 passes and 4 fails. An unknown name makes get throw, which is caught here and
     * turned into false.
     */
    fun support(name: String, version: Int) =
        try {
            get(name).let { it.maxVersion >= version && it.minVersion <= version }
        } catch (e: Exception) {
            false
        }

    fun has(name: String) = readLock.withLock { map.containsKey(name) }

    fun putAll(newMap: Map<String, ApiInfoVo>) {
        writeLock.withLock {
            try {
                // Clearing first drops APIs missing from the new map. Putting the seed before
                // putAll lets newMap override the seeded entry.
                map.clear()
                map.apply {
                    // hard-code SYNO.API.Info version 1
                    put("SYNO.API.Info", ApiInfoVo(1, 1, "query.cgi"))
                    putAll(newMap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
