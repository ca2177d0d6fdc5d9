/*
 * Receives a result through onSuccess and a final signal through onComplete.
 */
package co.ab180.airbridge

interface AirbridgeCallback<T> {
    fun onSuccess(result: T)
    fun onComplete()
}
