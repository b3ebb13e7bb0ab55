package sam.receiver

import app.concurrent.Pipeline
import app.concurrent.StorageHandle

/**
 * Implements `SamResolver` and holds the SAM-with-receiver resolvers together with a
 * `StorageHandle` obtained from the storage manager.
 *
 * @param storageManager The storage manager that provides the storage handle.
 * @param samWithReceiverResolvers The SAM-with-receiver resolvers.
 */
class SamResolverHolder(
    storageManager: Pipeline,
    samWithReceiverResolvers: Iterable<*>
) : SamResolver {

    // The storage handle obtained from the storage manager.
    private val storageDelegate: StorageHandle = storageManager.getOptions()

    // The SAM-with-receiver resolvers.
    private val resolvers = samWithReceiverResolvers

}
