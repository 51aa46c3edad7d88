/*
 * A single-constant enum: STREAM is the only play mode the screens can choose.
 */
package net.mivorio.dev260045.app408352;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
