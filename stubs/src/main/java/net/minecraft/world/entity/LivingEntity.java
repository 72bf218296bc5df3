// Stand-in for Minecraft: a living entity with health, equipment, effects, attributes and walking from inputs.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public float xxa;
    public float zza;
    protected boolean jumping;
    public float yBodyRot;
    public float yHeadRot;
    public int hurtTime;
    public int invulnerableTime;
    private float health = 20f;
    private float absorption;
    /** The last hit taken, before armour: a hit within the immunity that follows must beat it. */
    private float lastHurt;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useTicks;
    private boolean fallFlying;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorption; }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    /**
     * Air is 0 under water and 300 elsewhere; Minecraft counts it down and back up a tick at a
     * time instead.
     */
    public int getAirSupply() { return isUnderWater() ? 0 : 300; }

    @Override
    public boolean isAlive() { return super.isAlive() && !dead && health > 0f; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a.value().getDefaultValue()));
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        double v = getAttribute(attribute).getValue();
        for (EquipmentSlot slot : EquipmentSlot.values()) v += getItemBySlot(slot).attributeBonus(attribute, slot);
        return v;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Sends changed equipment to watching clients; there are none here. */
    private void detectEquipmentUpdates() {}

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    /**
     * A new instance replaces any active one of the same effect, where Minecraft merges them,
     * keeping the stronger or longer.
     */
    public boolean addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect(), instance);
        return true;
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    /**
     * Does nothing here; Minecraft starts the arm swing animation.
     */
    public void swing(InteractionHand hand) {}

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useTicks = 0;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useTicks = 0;
    }

    /** Lets go of the used item: a charged bow or trident is released by its item. */
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.releaseUsing(level(), this, useTicks);
        stopUsingItem();
    }

    /** A raised shield blocks once it has been up for 5 ticks. */
    public boolean isBlocking() { return isUsingItem() && useItem.is(net.minecraft.world.item.Items.SHIELD) && useTicks >= 5; }

    public boolean isFallFlying() { return fallFlying; }
    public void startFallFlying() { fallFlying = true; }
    public void stopFallFlying() { fallFlying = false; }
    private int autoSpinAttackTicks;

    public boolean isAutoSpinAttack() { return autoSpinAttackTicks > 0; }
    /**
     * The damage and item are ignored; only the tick count is kept.
     */
    public void startAutoSpinAttack(int ticks, float damage, ItemStack item) { autoSpinAttackTicks = ticks; }
    /**
     * Always false, unlike Minecraft, which reports ladders, vines and similar blocks.
     */
    public boolean onClimbable() { return false; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    /**
     * A fixed 0.42 jump, without the sprint boost Minecraft adds.
     */
    public void jumpFromGround() { setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z); }
    public float getSecondsToDisableBlocking() { return getMainHandItem().is(net.minecraft.world.item.Items.MACE) || getMainHandItem().is(net.minecraft.tags.ItemTags.AXES) ? 5f : 0f; }

    public float getYHeadRot() { return yHeadRot; }

    public void setYHeadRot(float rot) { yHeadRot = rot; }

    public void setYBodyRot(float rot) { yBodyRot = rot; }

    /** True when no solid block lies between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), other.getEyePosition(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean fromEffect) {
        Vec3 d = new Vec3(x, 0, z).normalize().scale(strength);
        Vec3 m = getDeltaMovement();
        // Ignores knockback resistance, which Minecraft subtracts from the strength.
        setDeltaMovement(m.x / 2 - d.x, onGround() ? Math.min(0.4, m.y / 2 + strength) : m.y, m.z / 2 - d.z);
    }

    /**
     * Applies damage after armour, with half a second of immunity between hits: a bigger hit
     * within it deals only what it has above the last one, with no knockback.
     */
    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, DamageSource source, float amount) {
        boolean immune = invulnerableTime > 10;
        if (!isAlive() || (immune && amount <= lastHurt)) return false;
        // Any hit from a living attacker is blocked, whatever side it comes from; Minecraft blocks
        // only hits from in front.
        if (isBlocking() && source.getEntity() instanceof LivingEntity attacker) {
            blockUsingItem(level, attacker, source, amount);
            return false;
        }
        float hit = immune ? amount - lastHurt : amount;
        lastHurt = amount;
        float armour = getArmorValue();
        // Armour toughness, protection enchantments and Resistance are not applied here, unlike
        // Minecraft.
        float dealt = source.bypassesArmor() ? hit : hit * (1f - Math.min(20f, armour) / 25f);
        float fromAbsorption = Math.min(absorption, dealt);
        absorption -= fromAbsorption;
        health = Math.max(0f, health - (dealt - fromAbsorption));
        if (!immune) {
            hurtTime = 10;
            invulnerableTime = 20;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            Vec3 away = position().subtract(attacker.position());
            if (!immune) knockback(0.4, -away.x, -away.z, source, dealt, false);
        }
        if (health <= 0f && !dead) die(source);
        return true;
    }

    /** A shield took the hit from the attacker. */
    protected void blockUsingItem(net.minecraft.server.level.ServerLevel level, LivingEntity attacker, DamageSource source, float damage) {}

    public void die(DamageSource source) {
        dead = true;
    }

    /**
     * One tick of gliding: the motion turns to the look direction, gravity along it speeds a dive
     * and slows a climb, drag takes 2% a tick, and below 0.3 blocks a tick the wings stop
     * holding the weight.
     */
    private Vec3 glide(Vec3 m) {
        Vec3 look = getLookAngle();
        double speed = Math.max(0.0, m.length() * 0.98 - 0.08 * look.y);
        Vec3 v = look.scale(speed);
        return speed < 0.3 ? v.add(0, -0.08 * (1 - speed / 0.3), 0) : v;
    }

    /** Walks (or glides) from the movement inputs, then applies the plain physics of {@link Entity#tick}. */
    @Override
    public void tick() {
        if (hurtTime > 0) hurtTime--;
        if (autoSpinAttackTicks > 0) autoSpinAttackTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isUsingItem()) {
            useTicks++;
            if (useItem.finishesUsing(useTicks)) {
                setItemInHand(usedHand, useItem.finishUsingItem(level(), this));
                stopUsingItem();
            }
        }
        effects.values().removeIf(MobEffectInstance::tickDown);
        float speed = (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * (isSprinting() ? 1.3f : 1f) * 2.15f;
        double len = Math.sqrt(xxa * xxa + zza * zza);
        Vec3 m = getDeltaMovement();
        boolean gliding = isFallFlying() && !onGround();
        if (gliding) {
            m = glide(m);
        } else if (len > 1.0e-4 && (onGround() || isInWater())) {
            double f = speed / Math.max(1.0, len);
            double yr = Math.toRadians(getYRot());
            double sx = xxa * f, sz = zza * f;
            m = new Vec3(sx * Math.cos(yr) - sz * Math.sin(yr), m.y, sz * Math.cos(yr) + sx * Math.sin(yr));
        } else if (len > 1.0e-4) {
            // In the air the inputs only nudge the motion, a tenth of the walking speed a tick.
            double f = speed * 0.1 / Math.max(1.0, len);
            double yr = Math.toRadians(getYRot());
            double sx = xxa * f, sz = zza * f;
            m = m.add(sx * Math.cos(yr) - sz * Math.sin(yr), 0, sz * Math.cos(yr) + sx * Math.sin(yr));
        }
        if (jumping && onGround()) m = new Vec3(m.x, 0.42, m.z);
        setDeltaMovement(m);
        boolean wasOnGround = onGround();
        double fell = fallDistance;
        super.tick();
        if (gliding && !onGround()) {
            // A glide keeps its own motion (no plain gravity or air drag) and builds no fall distance.
            if (!horizontalCollision) setDeltaMovement(m);
            fallDistance = 0;
        }
        // Fall damage starts past a fixed 3 blocks; Minecraft reads the safe fall distance
        // attribute and a fall damage multiplier instead.
        if (!wasOnGround && onGround() && fell > 3) {
            hurt(level().damageSources().fall(), (float) (fell - 3));
        }
    }
}
