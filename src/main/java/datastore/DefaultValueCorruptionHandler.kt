package datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

import java.io.IOException

/**
 * Replaces corrupted data with the value returned by [produceNewData].
 */
class DefaultValueCorruptionHandler<T>(private val produceNewData: (CorruptionException) -> T) : CorruptionHandler<T> {
    /**
     * Whatever produceNewData returns replaces the corrupted contents. An exception it throws
     * reaches the reader.
     */
    @Throws(IOException::class)
    public override suspend fun handleCorruption(ex: CorruptionException): T = produceNewData(ex)
}
