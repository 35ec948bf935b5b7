// Stand-in for Paper's org.bukkit.Material: a handful of the server's materials, enough for the console's actions.
package org.bukkit;

public enum Material {
    AIR, STONE, COBBLESTONE, DEEPSLATE, NETHERRACK, END_STONE, SANDSTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, CLAY,
    OAK_LOG, OAK_PLANKS, OAK_WOOD, COAL_ORE, IRON_ORE, DEEPSLATE_IRON_ORE, GOLD_ORE, DIAMOND_ORE,
    DEEPSLATE_DIAMOND_ORE, ANCIENT_DEBRIS, TNT, TORCH, GLASS, LAVA, WATER, BUCKET, LAVA_BUCKET, WATER_BUCKET,
    FLINT_AND_STEEL
}
