/*
 * An exception that carries only a message and no cause.
 */
package com.ixdeto.player.data

class SourceFailure(message: String): Exception(message)
