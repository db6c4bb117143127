/*
 * Helpers that pull the first http(s) link out of shared text and map platform codes to display
 * labels.
 */
package net.lorvoro

// ── Shared URL extractor ────────────────────────────────────────────────────

fun extractSharedUrl(text: String): String? {
    // Matches from http or https up to whitespace, an angle bracket or a quote; returns null when
    // there is no link.
    val match = Regex("https?://[^\\s<>\"']+").find(text) ?: return null
    return match.value.trimEnd('.', ',', ';', '!', '?', ')')
}

// ── Platform label ──────────────────────────────────────────────────────────

fun platformLabel(platform: String): String = when (platform) {
    "youtube" -> "YouTube"
    "shorts" -> "YouTube Shorts"
    "tiktok" -> "TikTok"
    "instagram" -> "Instagram"
    "facebook" -> "Facebook"
    "file" -> "קובץ"
    "text" -> "טקסט"
    "web" -> "קישור"
    else -> platform.replaceFirstChar { it.uppercase() }
}
