package com.jalvilix.martialarts.client.renderer;

/**
 * Adds the mining fields that the puppet renderer fills and the puppet model reads.
 */
public final class CultivationPuppetRenderState extends MartialNpcRenderState {
    public int miningActivity;
    public float miningProgress;
}
