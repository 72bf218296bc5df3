// Stand-in for Minecraft: the block types the mod names, plus stone for the flat world's ground.
package net.minecraft.world.level.block;

/**
 * Each constant builds a block that registers itself as this class loads, so only the types listed
 * here exist in this stub, unlike Minecraft's far larger set; the boolean marks solidity, which
 * alone decides collision and replaceability in BlockState.
 */
public final class Blocks {
    public static final Block AIR = new Block("air", false, 0f);
    public static final Block STONE = new Block("stone", true, 1.5f);
    public static final Block WATER = new Block("water", false, 100f);
    public static final Block LAVA = new Block("lava", false, 100f);
    public static final Block COBWEB = new Block("cobweb", false, 4f);
    public static final Block CHEST = new ChestBlock("chest");
    public static final Block TRAPPED_CHEST = new ChestBlock("trapped_chest");
    public static final Block ENDER_CHEST = new EnderChestBlock("ender_chest");
    public static final Block SHULKER_BOX = new ShulkerBoxBlock("shulker_box");
    public static final Block TNT = new Block("tnt", true, 0f);
    public static final Block CACTUS = new Block("cactus", true, 0.4f);
    public static final Block MAGMA_BLOCK = new Block("magma_block", true, 0.5f);
    public static final Block ICE = new Block("ice", true, 0.5f);
    public static final Block PACKED_ICE = new Block("packed_ice", true, 0.5f);
    public static final Block BLUE_ICE = new Block("blue_ice", true, 2.8f);
    public static final Block FROSTED_ICE = new Block("frosted_ice", true, 0.5f);
    public static final Block SLIME_BLOCK = new Block("slime_block", true, 0f);
    public static final Block HONEY_BLOCK = new Block("honey_block", true, 0f);
    public static final Block SOUL_SAND = new Block("soul_sand", true, 0.5f);
    public static final Block SOUL_SOIL = new Block("soul_soil", true, 0.5f);
    public static final Block MUD = new Block("mud", true, 0.5f);
    public static final Block MUDDY_MANGROVE_ROOTS = new Block("muddy_mangrove_roots", true, 0.7f);
    public static final Block SNOW = new Block("snow", false, 0.1f);
    public static final Block POWDER_SNOW = new Block("powder_snow", false, 0.25f);
    public static final Block SCAFFOLDING = new Block("scaffolding", false, 0f);
    public static final Block SWEET_BERRY_BUSH = new Block("sweet_berry_bush", false, 0f);
    public static final Block SUGAR_CANE = new Block("sugar_cane", false, 0f);
    public static final Block BAMBOO = new Block("bamboo", false, 1f);
    public static final Block BAMBOO_SAPLING = new Block("bamboo_sapling", false, 1f);
    public static final Block OBSIDIAN = new Block("obsidian", true, 50f);
    public static final Block BEDROCK = new Block("bedrock", true, -1f);
    public static final Block RAIL = new Block("rail", false, 0.7f);
    public static final Block RESPAWN_ANCHOR = new RespawnAnchorBlock("respawn_anchor");

    private Blocks() {}
}
