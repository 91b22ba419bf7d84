/*
 * Connection roles; RfbClient passes READER for live servers, PLAYER for replaying recordings.
 */
package com.lorrero.rfb;

public enum RfbRole {
    READER, WRITER, PLAYER
}
