/*
 * Mixin accessor that replaces a Player's gameProfile; @Mutable lets the setter write the field
 * even though it is declared final.
 */
package tellarix.fakeplayer.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Player.class)
public interface PlayerAccessor
{
    @Mutable
    @Accessor("gameProfile")
    void setGameProfile(GameProfile profile);
}
