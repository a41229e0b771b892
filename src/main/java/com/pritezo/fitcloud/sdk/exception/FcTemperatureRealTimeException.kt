package com.pritezo.fitcloud.sdk.exception
