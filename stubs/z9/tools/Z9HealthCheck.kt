// Stands in for the daemon's Z9HealthCheck: checks that a URL answers.
package z9.tools;

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking

object Z9HealthCheck {
    /** Passes when [url] answers 2xx or [accept]; throws otherwise. */
    @JvmStatic
    fun healthCheck(client: HttpClient, url: String, accept: Int) {
        val status = runBlocking { client.get(url).status.value }
        if (status !in 200..299 && status != accept) {
            throw IllegalStateException("$url answered $status")
        }
    }
}
