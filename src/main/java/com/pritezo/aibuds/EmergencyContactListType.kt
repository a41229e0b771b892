/*
 * A Gson type token that keeps the generic List of WKContacts type, which erasure would otherwise
 * lose.
 */
package com.pritezo.aibuds

import com.google.gson.reflect.TypeToken
import com.pritezo.wearkit.apis.model.WKContacts

class EmergencyContactListType : TypeToken<List<WKContacts>>()
