// Stand-in for authlib's SignatureState (the game's library cannot be had).
package com.mojang.authlib;

public enum SignatureState {
    SIGNED, UNSIGNED
}
