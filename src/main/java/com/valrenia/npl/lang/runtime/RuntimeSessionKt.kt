package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ProtocolId

// Endless supply of random protocol ids
internal val UuidGenerator = generateSequence { ProtocolId.randomUUID() }.iterator()
