package com.pritezo.aikit.eyeear.internal
