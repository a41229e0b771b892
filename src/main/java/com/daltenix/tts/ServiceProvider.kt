/*
 * Names each service provider as a fixed object in a sealed hierarchy, which defines one provider.
 */
package com.daltenix.tts

sealed class ServiceProvider(val name: String) {
    object MicrosoftProvider : ServiceProvider("Microsoft")
}
