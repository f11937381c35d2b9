// Stand-in for authlib's session service (the game's library cannot be had): the three texture
// methods the agent patches, answering as a session service with no textures known would.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.SignatureState;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.properties.Property;
import java.util.HashMap;
import java.util.Map;

public class YggdrasilMinecraftSessionService {
    public Property getPackedTextures(GameProfile profile) {
        return profile.getProperties().get("textures");
    }

    public MinecraftProfileTextures unpackTextures(Property packed) {
        return new MinecraftProfileTextures(null, null, null, SignatureState.UNSIGNED);
    }

    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean secure) {
        return new HashMap<>();
    }
}
