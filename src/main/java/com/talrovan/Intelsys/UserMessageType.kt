/*
 * Marks a UserMessage as ordinary information or as an error.
 */
package com.talrovan.Intelsys

enum class UserMessageType {
    NORMAL,
    ERROR
}
