// Stand-in for authlib's MinecraftProfileTextures (the game's library cannot be had).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.SignatureState;

/**
 * Unlike authlib's record, this plain class lacks value-based equals, hashCode and toString.
 */
public class MinecraftProfileTextures {
    private final MinecraftProfileTexture skin;
    private final MinecraftProfileTexture cape;
    private final MinecraftProfileTexture elytra;
    private final SignatureState signatureState;

    public MinecraftProfileTextures(MinecraftProfileTexture skin, MinecraftProfileTexture cape,
                                    MinecraftProfileTexture elytra, SignatureState signatureState) {
        this.skin = skin;
        this.cape = cape;
        this.elytra = elytra;
        this.signatureState = signatureState;
    }

    public MinecraftProfileTexture skin() {
        return skin;
    }

    public MinecraftProfileTexture cape() {
        return cape;
    }

    public MinecraftProfileTexture elytra() {
        return elytra;
    }

    public SignatureState signatureState() {
        return signatureState;
    }
}
