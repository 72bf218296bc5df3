// Stand-in for Minecraft: the kinds of entity the mod names.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("player");
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>("lightning_bolt");
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = new EntityType<>("item");
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EndCrystal> END_CRYSTAL = new EntityType<>("end_crystal");
    public static final EntityType<net.minecraft.world.entity.vehicle.minecart.MinecartTNT> TNT_MINECART = new EntityType<>("tnt_minecart");
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion> SPLASH_POTION = new EntityType<>("splash_potion");
    public static final EntityType<net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderPearl> ENDER_PEARL = new EntityType<>("ender_pearl");
    public static final EntityType<net.minecraft.world.entity.projectile.windcharge.WindCharge> WIND_CHARGE = new EntityType<>("wind_charge");

    private final String id;
    /**
     * A direct holder, unlike the registry reference holder Minecraft gives each entity type, so
     * it belongs to no registry.
     */
    private final Holder<EntityType<?>> holder = Holder.direct(this);

    private EntityType(String id) {
        this.id = id;
    }

    public Holder<EntityType<?>> builtInRegistryHolder() { return holder; }

    public String toShortString() { return id; }
}
