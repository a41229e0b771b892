package com.pritezo.wearkit.shenju

/**
 * Prefix for log tags in this package; the connector's TAG becomes "SJ#Connector".
 */
const val TAG_PREFIX = "SJ#"
