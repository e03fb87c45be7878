/*
 * Builds an ordered list of playable URLs from a stream start result and decides when a player
 * error should move on to the next candidate.
 */
package com.elsazo.nvrtv.data

object PlaybackPlan {
    const val PROTO_HLS = "hls"
    const val PROTO_FLV = "flv"

    data class Candidate(val url: String, val protocol: String) {
        val label: String get() =
            if (protocol == PROTO_FLV) "FLV 低延迟" else "HLS 兼容"
    }

    /**
     * Order follows preferQuality: "sub" tries FLV first, any other value HLS first; blank URLs
     * are dropped, so the list can be empty.
     */
    fun candidates(result: StreamStartResult, mediaBase: String, preferQuality: String): List<Candidate> {
        val out = mutableListOf<Candidate>()
        // Relative paths are resolved against mediaBase; duplicate URLs are skipped.
        fun add(path: String, proto: String) {
            if (path.isBlank()) return
            val url = if (path.startsWith("http://") || path.startsWith("https://")) path
                      else mediaBase.trimEnd('/') + (if (path.startsWith("/")) path else "/$path")
            if (out.none { it.url == url }) out += Candidate(url, proto)
        }
        if (preferQuality == "sub") {
            add(result.playUrls.flv, PROTO_FLV)
            add(result.playUrls.hls, PROTO_HLS)
        } else {
            add(result.playUrls.hls, PROTO_HLS)
            add(result.playUrls.flv, PROTO_FLV)
        }
        return out
    }

    /**
     * True only when the error name, matched case-insensitively, reports a container parsing,
     * unsupported format or decoder init failure.
     */
    fun shouldFallback(errorCode: Int, errorCodeName: String): Boolean {
        val n = errorCodeName.uppercase()
        return n.contains("PARSING_CONTAINER") ||
                n.contains("DECODING_FORMAT_UNSUPPORTED") ||
                n.contains("DECODER_INIT_FAILED")
    }

    /**
     * Judged from the returned stream name suffix, not the requested quality.
     */
    fun actualIsSubStream(result: StreamStartResult): Boolean =
        result.stream.endsWith("_sub", ignoreCase = true)
}
