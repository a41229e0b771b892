// Stand-in for the glasses/watch vendor SDK's basic device facts (com.dornerex.sdk.entity), not
// served: the size of the device's preview frames.
package com.dornerex.sdk.entity

class BasicInfo(val preview_width: Int, val preview_height: Int)
