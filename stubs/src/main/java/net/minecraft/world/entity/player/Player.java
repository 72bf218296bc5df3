// Stand-in for Minecraft: a player with an inventory, ender chest, food, cooldowns and melee attacks.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public AbstractContainerMenu containerMenu;
    private int attackStrengthTicker = 100;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.id();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public boolean isCreative() { return false; }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    public String getScoreboardName() { return gameProfile.name(); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItem(inventory.slotOf(slot)); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItem(inventory.slotOf(slot), stack); }

    /** 0 right after a swing, 1 when fully charged (a 0.625-second cooldown for a plain hand). */
    public float getAttackStrengthScale(float partial) {
        // Fixed 12.5 ticks here; Minecraft divides by 20 over the attack speed, which is 5 ticks
        // for a bare hand.
        return Math.min(1f, (attackStrengthTicker + partial) / 12.5f);
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** A melee hit: the Fabric attack event first, then charged damage, with a crit while falling. */
    public void attack(Entity target) {
        InteractionResult r = AttackEntityCallback.EVENT.invoker().interact(this, level(), InteractionHand.MAIN_HAND, target, null);
        if (r != InteractionResult.PASS) return;
        float scale = getAttackStrengthScale(0.5f);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2f + scale * scale * 0.8f);
        // Minecraft also rules out a crit while climbing, in water, blind or riding.
        if (scale > 0.9f && fallDistance > 0 && !onGround() && !isSprinting()) damage *= 1.5f;
        float smash = getMainHandItem().fallDamageBonus(fallDistance);
        damage += smash;
        // A mace smash spends the fall: no fall damage on landing.
        if (smash > 0) fallDistance = 0;
        resetAttackStrengthTicker();
        target.hurt(level().damageSources().playerAttack(this), damage);
        // The weapon wears by one use per hit.
        ItemStack weapon = getMainHandItem();
        if (weapon.isDamageableItem()) weapon.setDamageValue(weapon.getDamageValue() + 1);
    }

    /** A raised shield took the hit: an attacker that disables blocking (an axe or mace) knocks it out of use. */
    @Override
    protected void blockUsingItem(net.minecraft.server.level.ServerLevel level, LivingEntity attacker, net.minecraft.world.damagesource.DamageSource source, float damage) {
        ItemStack blocking = getUseItem();
        net.minecraft.world.item.component.BlocksAttacks blocks = blocking.get(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS);
        float seconds = attacker.getSecondsToDisableBlocking();
        if (blocks != null && seconds > 0f) blocks.disable(level, this, seconds, blocking);
    }

    /** Shows crit particles on the target (none are drawn here). */
    public void crit(Entity target) {}

    /** Starts gliding when airborne with an elytra on. */
    public boolean tryToStartFallFlying() {
        if (onGround() || isFallFlying() || !getItemBySlot(EquipmentSlot.CHEST).is(net.minecraft.world.item.Items.ELYTRA)) return false;
        startFallFlying();
        return true;
    }

    public InteractionResult interactOn(Entity target, InteractionHand hand, Vec3 hit) {
        return target.interact(this, hand, hit);
    }

    /** Throws the stack out in front of the player as an item entity. */
    public net.minecraft.world.entity.item.ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        return drop(stack, throwRandomly, false);
    }

    /**
     * Both flags are ignored here; Minecraft scatters a random throw and records the thrower.
     */
    public net.minecraft.world.entity.item.ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }

    /**
     * Never opens anything here; in Minecraft this opens the menu and returns its container id.
     */
    public java.util.OptionalInt openMenu(MenuProvider provider) { return java.util.OptionalInt.empty(); }

    public void closeContainer() { containerMenu = null; }

    @Override
    public void tick() {
        attackStrengthTicker++;
        cooldowns.tick();
        super.tick();
    }
}
