/*
 * Formats a byte as two lowercase hex digits; a byte of -1 gives "ff".
 */
package app.core

/** Formats one byte as two lowercase hex digits, so a digest joins into its hex string. */
class HexByteFormatter(val kind: Int) : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
