/*
 * Resolves hosts for the task's OkHttp client in three steps: the system resolver, then an
 * unexpired cached answer, then fixed literal addresses. Each fresh or configured answer is
 * stored, so the later steps can serve the last good list. One host also has its answers put into
 * a fixed order.
 */
package com.daltenix.eyeEar.helpers.task

import com.daltenix.eyeEar.utils.LogUtils
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

object MluoDnsResolver : Dns {
    // Successful resolutions are kept for ten minutes as a fallback when the system resolver fails.
    private const val DNS_CACHE_TTL_MS = 600_000L

    /**
     * Keyed by the trimmed, lower-cased host. Expired entries are skipped but never removed.
     */
    private val cache = ConcurrentHashMap<String, MluoDnsCacheEntry>()

    // Addresses used when neither the system resolver nor the cache can answer.
    private val fallbackHosts = mapOf(
        "avatar.speech-host.example" to listOf("203.0.113.10"),
    )

    override fun lookup(hostname: String): List<InetAddress> {
        val key = hostname.trim().lowercase()
        val now = System.currentTimeMillis()

        return try {
            // Only the cache key is normalised; the system lookup gets the hostname as given. An
            // empty result counts as a failure, so the fallbacks run.
            var addresses = Dns.SYSTEM.lookup(hostname)
            if (addresses.isEmpty()) {
                throw UnknownHostException(hostname)
            }
            if (key == "avatar.speech-host.example") {
                addresses = addresses.sortedWith(
                    HostAddressComparator( Ipv4FirstComparator() )
                )
            }
            cache[key] = MluoDnsCacheEntry(
                addresses = addresses,
                expiresAtMs = now + DNS_CACHE_TTL_MS
            )
            LogUtils.log("Mluo DNS resolved: host=$hostname strategy=ipv4_first addresses=${addresses.joinToString(",", transform = HostAddressFormatter::formatAddress)}")
            addresses
        } catch (error: UnknownHostException) {
            // Only UnknownHostException is caught here; other exceptions propagate to OkHttp.
            val cached = cache[key]
            if (cached != null && cached.expiresAtMs > now && cached.addresses.isNotEmpty()) {
                LogUtils.log("Mluo DNS fallback: cached host=$hostname count=${cached.addresses.size}")
                cached.addresses
            } else {
                // Entries that fail to parse are skipped, and a literal IP needs no lookup.
                val configured = fallbackHosts[key]
                    ?.mapNotNull { rawAddress ->
                        runCatching { InetAddress.getByName(rawAddress) }.getOrNull()
                    }
                    ?: emptyList()
                // If nothing usable is left, the original failure is rethrown.
                if (configured.isEmpty()) {
                    throw error
                }
                // Caching this means a failure within ten minutes takes the cache path instead.
                cache[key] = MluoDnsCacheEntry(
                    addresses = configured,
                    expiresAtMs = now + DNS_CACHE_TTL_MS
                )
                LogUtils.log("Mluo DNS fallback: configured host=$hostname count=${configured.size}")
                configured
            }
        }
    }

    // Orders IPv4 addresses before all others.
    private class Ipv4FirstComparator : Comparator<InetAddress> {
        override fun compare(left: InetAddress, right: InetAddress): Int {
            // false sorts before true, so IPv4 comes first. Two addresses of the same family
            // compare as 0.
            return compareValues(left !is Inet4Address, right !is Inet4Address)
        }
    }

    private object HostAddressFormatter {
        fun formatAddress(address: InetAddress): CharSequence {
            return address.hostAddress ?: "-"
        }
    }

    // Applies the base ordering, then breaks ties by the textual host address.
    private class HostAddressComparator(
        private val base: Comparator<InetAddress>
    ) : Comparator<InetAddress> {

        override fun compare(left: InetAddress, right: InetAddress): Int {
            val compareByFamily = base.compare(left, right)
            if (compareByFamily != 0) {
                return compareByFamily
            }
            // Null address text compares as the empty string.
            return compareValues(
                left.hostAddress.orEmpty(),
                right.hostAddress.orEmpty()
            )
        }
    }
}
