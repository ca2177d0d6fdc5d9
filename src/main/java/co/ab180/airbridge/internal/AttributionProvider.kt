package co.ab180.airbridge.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

/**
 * Fetches the attribution, a JSON object, from [url]; null on no answer, an error status or bad JSON.
 */
class AttributionProvider(private val url: String) {

    suspend fun fetchAttributionResult(): Map<String, String>? = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(URL(url).readText())
            json.keys().asSequence().associateWith { json.get(it).toString() }
        }.getOrNull()
    }
}
