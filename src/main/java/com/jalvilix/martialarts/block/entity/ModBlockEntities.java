/*
 * Registers the mod's five block entity types in the "martialarts" namespace through one deferred
 * register. Each type ties a block entity constructor to a single block from ModBlocks. The
 * suppliers run only when the register fires, so the ModBlocks entries are looked up then and not
 * when this class loads.
 */
package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.block.ModBlocks;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {

    /**
     * Each register call below yields a holder whose get() works only after this register has run,
     * as the block entity constructors do when they call it.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "martialarts");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpiritForgeBlockEntity>> SPIRIT_FORGE =
            BLOCK_ENTITIES.register("spirit_forge",
                    () -> new BlockEntityType<>(SpiritForgeBlockEntity::new, ModBlocks.SPIRIT_FORGE.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PillFurnaceBlockEntity>> PILL_FURNACE =
            BLOCK_ENTITIES.register("pill_furnace",
                    () -> new BlockEntityType<>(PillFurnaceBlockEntity::new, ModBlocks.PILL_FURNACE.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CultivationArrayBlockEntity>> CULTIVATION_ARRAY =
            BLOCK_ENTITIES.register("cultivation_array",
                    () -> new BlockEntityType<>(CultivationArrayBlockEntity::new, ModBlocks.CULTIVATION_ARRAY.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SectExchangeBlockEntity>> SECT_EXCHANGE =
            BLOCK_ENTITIES.register("sect_exchange",
                    () -> new BlockEntityType<>(SectExchangeBlockEntity::new, ModBlocks.SECT_EXCHANGE.get()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SevenStoryPagodaBlockEntity>> SEVEN_STORY_PAGODA =
            BLOCK_ENTITIES.register("seven_story_pagoda",
                    () -> new BlockEntityType<>(SevenStoryPagodaBlockEntity::new, ModBlocks.SEVEN_STORY_PAGODA.get()));
}
