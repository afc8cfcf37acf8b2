/*
 * A light show: its trigger, and the flashes whose urls ResourceUrlExtractor caches.
 */
package com.selrodor.live.model.lightshow

class LightShow(val id: String = "", val trigger: String = "", val flashes: List<Flash> = emptyList())
