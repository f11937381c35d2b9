// Stand-in for the game's tab list (the game cannot be had): player names and latency bars.
package game;

import com.mojang.authlib.GameProfile;

public class TabList {
    public Text getNameForDisplay(PlayerInfo info) {
        GameProfile profile = info.getProfile();
        if (profile == null) {
            return Text.literal("?");
        }
        return Text.literal(profile.getName());
    }

    public int latencyBars(int ping) {
        if (ping < 0) return 0;
        if (ping < 150) return 5;
        if (ping < 300) return 4;
        if (ping < 600) return 3;
        if (ping < 1000) return 2;
        return 1;
    }
}
