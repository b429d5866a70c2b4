/*
 * STREAM is the only value, so the PLAYER_TYPE extra is always 0.
 */
package com.mivorio.dev546104.app985602;

/**
 * How the player gets a track; its ordinal is the PLAYER_TYPE extra of the player's intents.
 */
public enum PlayerType {
    STREAM
}
