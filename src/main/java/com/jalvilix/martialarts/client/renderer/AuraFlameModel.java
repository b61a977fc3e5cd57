/*
 * Defines and animates a ring-shaped flame mesh built around the bottom of the model space.
 * createBodyLayer builds the geometry under one aura_flame part: two rings of tilted flame plates
 * (eight inner, six outer), a ring of low skirt plates, a wider flat halo ring and three floating
 * motes. The constructor looks those parts up by the same names from the baked root. setupAnim
 * then spins each group at its own rate and bobs the individual flames from the entity's age.
 */
package com.jalvilix.martialarts.client.renderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class AuraFlameModel extends EntityModel<LivingEntityRenderState> {

	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			Identifier.fromNamespaceAndPath("martialarts", "aura_flame"), "main");

	private final ModelPart auraFlame;
	private final ModelPart auraFlameInner, auraFlameOuter, auraFlameSkirt, auraFlameHalo, auraFlameMotes;
	private final ModelPart auraFlameFlameI0, auraFlameFlameI1, auraFlameFlameI2, auraFlameFlameI3,
			auraFlameFlameI4, auraFlameFlameI5, auraFlameFlameI6, auraFlameFlameI7;
	private final ModelPart auraFlameFlameO0, auraFlameFlameO1, auraFlameFlameO2,
			auraFlameFlameO3, auraFlameFlameO4, auraFlameFlameO5;
	/**
	 * These hold the same parts as the numbered fields, kept in arrays so setupAnim can loop with
	 * a per-index phase. Their lengths of 8 and 6 must match the flame counts in createBodyLayer.
	 */
	private final ModelPart[] innerFlames, outerFlames;

	public AuraFlameModel(ModelPart root) {
		super(root);
		// Each name looked up here must match a part created in createBodyLayer, under the same
		// parent.
		this.auraFlame = root.getChild("aura_flame");
		this.auraFlameInner = auraFlame.getChild("inner");
		this.auraFlameFlameI0 = auraFlameInner.getChild("flame_i0");
		this.auraFlameFlameI1 = auraFlameInner.getChild("flame_i1");
		this.auraFlameFlameI2 = auraFlameInner.getChild("flame_i2");
		this.auraFlameFlameI3 = auraFlameInner.getChild("flame_i3");
		this.auraFlameFlameI4 = auraFlameInner.getChild("flame_i4");
		this.auraFlameFlameI5 = auraFlameInner.getChild("flame_i5");
		this.auraFlameFlameI6 = auraFlameInner.getChild("flame_i6");
		this.auraFlameFlameI7 = auraFlameInner.getChild("flame_i7");
		this.auraFlameOuter = auraFlame.getChild("outer");
		this.auraFlameFlameO0 = auraFlameOuter.getChild("flame_o0");
		this.auraFlameFlameO1 = auraFlameOuter.getChild("flame_o1");
		this.auraFlameFlameO2 = auraFlameOuter.getChild("flame_o2");
		this.auraFlameFlameO3 = auraFlameOuter.getChild("flame_o3");
		this.auraFlameFlameO4 = auraFlameOuter.getChild("flame_o4");
		this.auraFlameFlameO5 = auraFlameOuter.getChild("flame_o5");
		this.auraFlameSkirt = auraFlame.getChild("skirt");
		this.auraFlameHalo = auraFlame.getChild("halo");
		this.auraFlameMotes = auraFlame.getChild("motes");
		this.innerFlames = new ModelPart[8];
		// The name is built from the index, so flame_i0 to flame_i7 land at indices 0 to 7 in
		// order, which fixes each flame's phase in setupAnim.
		for (int i = 0; i < 8; i++) this.innerFlames[i] = auraFlame.getChild("inner").getChild("flame_i" + i);
		this.outerFlames = new ModelPart[6];
		for (int i = 0; i < 6; i++) this.outerFlames[i] = auraFlame.getChild("outer").getChild("flame_o" + i);
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		PartDefinition auraFlame = root.addOrReplaceChild("aura_flame", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// Both flame rings pivot at y 24, so their boxes use negative y to rise upward from there.
		PartDefinition auraFlameInner = auraFlame.addOrReplaceChild("inner", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
		// Inner flames sit on a circle of radius 5.6, one every 45 degrees (0.7854 rad), each
		// yawed to its angle and tipped 0.1396 rad; diagonal offsets are 5.6 × cos 45° ≈ 3.9598.
		// Even indices use the taller box pair (tip from y −19 to −11) and odd indices the shorter
		// pair (−16 to −11), with alternating texture offsets.
		auraFlameInner.addOrReplaceChild("flame_i0",
				CubeListBuilder.create().texOffs(8, 0).addBox(-1.4F, -12.0F, -0.3F, 2.8F, 8.0F, 0.6F)
						.texOffs(22, 0).addBox(-0.9F, -19.0F, -0.3F, 1.8F, 8.0F, 0.6F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 5.6F, -0.1396F, 0.0F, 0.0F));
		auraFlameInner.addOrReplaceChild("flame_i1",
				CubeListBuilder.create().texOffs(0, 0).addBox(-1.4F, -9.0F, -0.3F, 2.8F, 8.0F, 0.6F)
						.texOffs(16, 0).addBox(-0.9F, -16.0F, -0.3F, 1.8F, 5.0F, 0.6F),
				PartPose.offsetAndRotation(3.9598F, 0.0F, 3.9598F, -0.1396F, 0.7854F, 0.0F));
		auraFlameInner.addOrReplaceChild("flame_i2",
				CubeListBuilder.create().texOffs(8, 0).addBox(-1.4F, -12.0F, -0.3F, 2.8F, 8.0F, 0.6F)
						.texOffs(22, 0).addBox(-0.9F, -19.0F, -0.3F, 1.8F, 8.0F, 0.6F),
				PartPose.offsetAndRotation(5.6F, 0.0F, 0.0F, -0.1396F, 1.5708F, 0.0F));
		auraFlameInner.addOrReplaceChild("flame_i3",
				CubeListBuilder.create().texOffs(0, 0).addBox(-1.4F, -9.0F, -0.3F, 2.8F, 8.0F, 0.6F)
						.texOffs(16, 0).addBox(-0.9F, -16.0F, -0.3F, 1.8F, 5.0F, 0.6F),
				PartPose.offsetAndRotation(3.9598F, 0.0F, -3.9598F, -0.1396F, 2.3562F, 0.0F));
		auraFlameInner.addOrReplaceChild("flame_i4",
				CubeListBuilder.create().texOffs(8, 0).addBox(-1.4F, -12.0F, -0.3F, 2.8F, 8.0F, 0.6F)
						.texOffs(22, 0).addBox(-0.9F, -19.0F, -0.3F, 1.8F, 8.0F, 0.6F),
				PartPose.offsetAndRotation(0.0F, 0.0F, -5.6F, -0.1396F, 3.1416F, 0.0F));
		auraFlameInner.addOrReplaceChild("flame_i5",
				CubeListBuilder.create().texOffs(0, 0).addBox(-1.4F, -9.0F, -0.3F, 2.8F, 8.0F, 0.6F)
						.texOffs(16, 0).addBox(-0.9F, -16.0F, -0.3F, 1.8F, 5.0F, 0.6F),
				PartPose.offsetAndRotation(-3.9598F, 0.0F, -3.9598F, -0.1396F, 3.927F, 0.0F));
		auraFlameInner.addOrReplaceChild("flame_i6",
				CubeListBuilder.create().texOffs(8, 0).addBox(-1.4F, -12.0F, -0.3F, 2.8F, 8.0F, 0.6F)
						.texOffs(22, 0).addBox(-0.9F, -19.0F, -0.3F, 1.8F, 8.0F, 0.6F),
				PartPose.offsetAndRotation(-5.6F, 0.0F, -0.0F, -0.1396F, 4.7124F, 0.0F));
		auraFlameInner.addOrReplaceChild("flame_i7",
				CubeListBuilder.create().texOffs(0, 0).addBox(-1.4F, -9.0F, -0.3F, 2.8F, 8.0F, 0.6F)
						.texOffs(16, 0).addBox(-0.9F, -16.0F, -0.3F, 1.8F, 5.0F, 0.6F),
				PartPose.offsetAndRotation(-3.9598F, 0.0F, 3.9598F, -0.1396F, 5.4978F, 0.0F));

		// The outer ring starts turned by 0.384 rad relative to the inner ring.
		PartDefinition auraFlameOuter = auraFlame.addOrReplaceChild("outer", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.384F, 0.0F));
		// Six flames on radius 8.6, one every 60 degrees (1.0472 rad), placed at 8.6 × cos 30° ≈
		// 7.4478 and 8.6 × sin 30° = 4.3. They are tipped 0.2967 rad, further than the inner ring,
		// are shorter, and alternate texture offsets between even and odd indices.
		auraFlameOuter.addOrReplaceChild("flame_o0",
				CubeListBuilder.create().texOffs(34, 0).addBox(-1.2F, -11.0F, -0.3F, 2.4F, 6.0F, 0.6F)
						.texOffs(45, 0).addBox(-0.8F, -14.0F, -0.3F, 1.6F, 3.5F, 0.6F),
				PartPose.offsetAndRotation(0.0F, 0.0F, 8.6F, -0.2967F, 0.0F, 0.0F));
		auraFlameOuter.addOrReplaceChild("flame_o1",
				CubeListBuilder.create().texOffs(28, 0).addBox(-1.2F, -11.0F, -0.3F, 2.4F, 6.0F, 0.6F)
						.texOffs(40, 0).addBox(-0.8F, -14.0F, -0.3F, 1.6F, 3.5F, 0.6F),
				PartPose.offsetAndRotation(7.4478F, 0.0F, 4.3F, -0.2967F, 1.0472F, 0.0F));
		auraFlameOuter.addOrReplaceChild("flame_o2",
				CubeListBuilder.create().texOffs(34, 0).addBox(-1.2F, -11.0F, -0.3F, 2.4F, 6.0F, 0.6F)
						.texOffs(45, 0).addBox(-0.8F, -14.0F, -0.3F, 1.6F, 3.5F, 0.6F),
				PartPose.offsetAndRotation(7.4478F, 0.0F, -4.3F, -0.2967F, 2.0944F, 0.0F));
		auraFlameOuter.addOrReplaceChild("flame_o3",
				CubeListBuilder.create().texOffs(28, 0).addBox(-1.2F, -11.0F, -0.3F, 2.4F, 6.0F, 0.6F)
						.texOffs(40, 0).addBox(-0.8F, -14.0F, -0.3F, 1.6F, 3.5F, 0.6F),
				PartPose.offsetAndRotation(0.0F, 0.0F, -8.6F, -0.2967F, 3.1416F, 0.0F));
		auraFlameOuter.addOrReplaceChild("flame_o4",
				CubeListBuilder.create().texOffs(34, 0).addBox(-1.2F, -11.0F, -0.3F, 2.4F, 6.0F, 0.6F)
						.texOffs(45, 0).addBox(-0.8F, -14.0F, -0.3F, 1.6F, 3.5F, 0.6F),
				PartPose.offsetAndRotation(-7.4478F, 0.0F, -4.3F, -0.2967F, 4.1888F, 0.0F));
		auraFlameOuter.addOrReplaceChild("flame_o5",
				CubeListBuilder.create().texOffs(28, 0).addBox(-1.2F, -11.0F, -0.3F, 2.4F, 6.0F, 0.6F)
						.texOffs(40, 0).addBox(-0.8F, -14.0F, -0.3F, 1.6F, 3.5F, 0.6F),
				PartPose.offsetAndRotation(-7.4478F, 0.0F, 4.3F, -0.2967F, 5.236F, 0.0F));

		// Eight small plates on a circle of about 6.2 units radius sit just above the base at y
		// 23.2, turned 0.192 rad, which is half the outer ring's starting turn.
		auraFlame.addOrReplaceChild("skirt", CubeListBuilder.create().texOffs(0, 26).addBox(-1.5F, -0.4F, 5.9F, 3.0F, 1.6F, 0.6F)
				.texOffs(0, 26).addBox(2.8841F, -0.4F, 4.0841F, 3.0F, 1.6F, 0.6F)
				.texOffs(0, 26).addBox(4.7F, -0.4F, -0.3F, 3.0F, 1.6F, 0.6F)
				.texOffs(0, 26).addBox(2.8841F, -0.4F, -4.6841F, 3.0F, 1.6F, 0.6F)
				.texOffs(0, 26).addBox(-1.5F, -0.4F, -6.5F, 3.0F, 1.6F, 0.6F)
				.texOffs(0, 26).addBox(-5.8841F, -0.4F, -4.6841F, 3.0F, 1.6F, 0.6F)
				.texOffs(0, 26).addBox(-7.7F, -0.4F, -0.3F, 3.0F, 1.6F, 0.6F)
				.texOffs(0, 26).addBox(-5.8841F, -0.4F, 4.0841F, 3.0F, 1.6F, 0.6F),
				PartPose.offsetAndRotation(0.0F, 23.2F, 0.0F, 0.0F, 0.192F, 0.0F));

		// Halo is eight flat bars at y 23.6, about 9 units out, wider than both flame rings, with
		// no starting rotation.
		auraFlame.addOrReplaceChild("halo", CubeListBuilder.create().texOffs(0, 30).addBox(-2.0F, -0.4F, 8.5F, 4.0F, 0.8F, 1.0F)
				.texOffs(0, 30).addBox(4.364F, -0.4F, 5.864F, 4.0F, 0.8F, 1.0F)
				.texOffs(0, 30).addBox(7.0F, -0.4F, -0.5F, 4.0F, 0.8F, 1.0F)
				.texOffs(0, 30).addBox(4.364F, -0.4F, -6.864F, 4.0F, 0.8F, 1.0F)
				.texOffs(0, 30).addBox(-2.0F, -0.4F, -9.5F, 4.0F, 0.8F, 1.0F)
				.texOffs(0, 30).addBox(-8.364F, -0.4F, -6.864F, 4.0F, 0.8F, 1.0F)
				.texOffs(0, 30).addBox(-11.0F, -0.4F, -0.5F, 4.0F, 0.8F, 1.0F)
				.texOffs(0, 30).addBox(-8.364F, -0.4F, 5.864F, 4.0F, 0.8F, 1.0F),
				PartPose.offset(0.0F, 23.6F, 0.0F));

		// Three single cubes of slightly different sizes are scattered around a pivot at y 12;
		// setupAnim orbits and bobs this pivot.
		auraFlame.addOrReplaceChild("motes", CubeListBuilder.create().texOffs(50, 0).addBox(-7.6F, -3.0F, 0.6F, 1.0F, 1.0F, 1.0F)
				.texOffs(50, 0).addBox(6.8F, 2.0F, -1.2F, 0.9F, 0.9F, 0.9F)
				.texOffs(50, 0).addBox(-0.6F, 6.5F, 7.0F, 0.8F, 0.8F, 0.8F),
				PartPose.offset(0.0F, 12.0F, 0.0F));

		return LayerDefinition.create(mesh, 64, 64);
	}

	@Override
	public void setupAnim(LivingEntityRenderState state) {
		// super.setupAnim restores the baked pose, so each += below is an offset from it instead
		// of piling up across frames.
		super.setupAnim(state);
		float t = state.ageInTicks;

		// Inner ring and skirt turn together at 0.25 rad per tick, about one turn every 25 ticks.
		// The outer ring and the halo turn the other way, at 0.18 and 0.1.
		this.auraFlameInner.yRot += t * 0.25F;
		this.auraFlameOuter.yRot -= t * 0.18F;
		this.auraFlameSkirt.yRot += t * 0.25F;
		this.auraFlameHalo.yRot -= t * 0.1F;
		this.auraFlameMotes.yRot += t * 0.5F;
		// Motes bob ±2 units with a period of 2π / 0.45 ≈ 14 ticks while orbiting twice as fast as
		// the inner ring.
		this.auraFlameMotes.y += Mth.sin(t * 0.45F) * 2.0F;

		for (int i = 0; i < 8; i++) {
			// Each inner flame bobs ±1.2 units, with its phase shifted 1.3 rad per index so
			// neighbours peak at different times. For example, at t = 0 flame 0 is at 0 and flame
			// 1 at sin 1.3 × 1.2 ≈ 1.16.
			this.innerFlames[i].y += Mth.sin(t * 0.9F + i * 1.3F) * 1.2F;
			// This wobbles each flame's tilt by up to ±0.05 rad around the baked −0.1396.
			this.innerFlames[i].xRot += Mth.sin(t * 0.7F + (i * 0.9F)) * 0.05F;
		}

		for (int i = 0; i < 6; i++) {
			// Outer flames bob less, ±1.0 with a 1.1 rad phase step, and get no tilt wobble.
			this.outerFlames[i].y += Mth.sin(t * 0.8F + i * 1.1F) * 1.0F;
		}
	}
}
