package com.pritezo.aikit.mltcloud.internal
