// Example game (the host's part only): for a few frames on the main thread it prints, per player,
// the cape URL from getTextures and from unpackTextures(getPackedTextures(..)), and the tab name.
package game;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ExampleGame {
    public static void main(String[] names) throws InterruptedException {
        YggdrasilMinecraftSessionService service = new YggdrasilMinecraftSessionService();
        TabList tabList = new TabList();
        for (int frame = 1; frame <= 6; frame++) {
            for (String name : names) {
                GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
                MinecraftProfileTexture cape = service.getTextures(profile, false).get(MinecraftProfileTexture.Type.CAPE);
                MinecraftProfileTextures unpacked = service.unpackTextures(service.getPackedTextures(profile));
                System.out.println("frame " + frame + " " + name
                        + " textures=" + (cape == null ? "none" : cape.getUrl())
                        + " unpacked=" + (unpacked.cape() == null ? "none" : unpacked.cape().getUrl())
                        + " tab=" + tabList.getNameForDisplay(new PlayerInfo(profile)));
            }
            Thread.sleep(500);
        }
    }
}
