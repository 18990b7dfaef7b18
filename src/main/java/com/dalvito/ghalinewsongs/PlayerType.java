package com.dalvito.ghalinewsongs;

/**
 * How the player gets its tracks. STREAM plays each track from where it is: the app's assets, a
 * file, or a server.
 */
public enum PlayerType {
    STREAM
}
