/*
 * The two states, sent by name over the status channel.
 */
package app.status

enum class VpnStatus { Started, Stopped }
