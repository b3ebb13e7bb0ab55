/*
 * Supplies the calling thread's ThreadLocalRandom as the platform Random.
 */
package random.threadlocal

import random.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource: PlatformRandom() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
