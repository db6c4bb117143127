/*
 * Exposes one read-only map per resource kind (drawables, strings, string arrays, plurals, fonts)
 * as extension properties on Res, keyed by name. Each getter returns the same lazily built
 * instance every time. The maps are typed as Map, and nothing in this file inserts entries, so
 * each one stays empty.
 */
package net.lorvoro.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Each map is created on first access and is reachable only through the read-only Map type.
 */
private val drawableResourcesMap: Map<String, DrawableResource> by lazy { mutableMapOf() }
private val stringResourcesMap: Map<String, StringResource> by lazy { mutableMapOf() }
private val stringArrayResourcesMap: Map<String, StringArrayResource> by lazy { mutableMapOf() }
private val pluralStringResourcesMap: Map<String, PluralStringResource> by lazy { mutableMapOf() }
private val fontResourcesMap: Map<String, FontResource> by lazy { mutableMapOf() }


internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourcesMap

internal val Res.allStringResources: Map<String, StringResource>
    get() = stringResourcesMap

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourcesMap

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourcesMap

internal val Res.allFontResources: Map<String, FontResource>
    get() = fontResourcesMap
