// Stand-in for the glasses/watch vendor SDK's error (com.dornerex.sdk.exception), not served: the
// device answered a request with an error code, or a request could not be made.
package com.dornerex.sdk.exception

class SJException(message: String) : RuntimeException(message)
