/*
 * A Gson type token that keeps the generic List of SongInfo type, which erasure would otherwise
 * lose.
 */
package com.pritezo.aibuds

import com.google.gson.reflect.TypeToken
import com.pritezo.aibuds.model.SongInfo

class SongInfoListType : TypeToken<List<SongInfo>>()
