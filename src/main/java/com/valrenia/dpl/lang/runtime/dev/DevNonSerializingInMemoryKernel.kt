/*
 * Dev kernel on in-memory storage from StorageFactory, with an optional clock.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.platform.storage.StorageFactory
import java.time.Clock

class DevNonSerializingInMemoryKernel(
    clock: Clock = Clock.systemUTC(),
) : DevMainKernel(
    StorageFactory.inMemoryStorage(),
    clock,
)
