/*
 * Defines the single playback kind, STREAM, which the screens pass by ordinal.
 */
package com.lorrerel.fahd_arif2020;

/** How the screens play audio. The PLAYER_TYPE extras carry the ordinal, so STREAM stays first. */
public enum PlayerType {
    STREAM
}
