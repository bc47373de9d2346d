/*
 * Selects whether MainActivity reads, writes or ignores scanned NFC tags.
 */
package com.example.hellokotolin2

enum class NfcMode {
    read,
    write,
    none
}
