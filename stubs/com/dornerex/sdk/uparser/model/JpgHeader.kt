// Stand-in for the glasses/watch vendor SDK's JPEG header model (com.dornerex.sdk.uparser.model),
// not served: what UParseUtil.generateJpgHeader reads and fills.
package com.dornerex.sdk.uparser.model

class JpgHeader {
    var quality: Int = 0
    var width: Int = 0
    var height: Int = 0
    var header: ByteArray = ByteArray(0)
}
