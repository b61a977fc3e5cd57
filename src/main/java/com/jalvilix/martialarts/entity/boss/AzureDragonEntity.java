/*
 * Runs a flying boss from one per-tick decision method that picks between three telegraphed
 * attacks and movement. Each tick, tickDivineBoss lowers every cooldown, then lets an active sweep
 * windup, breath windup or dive take the whole tick. Otherwise it tries a close sweep, then a
 * breath, then a dive, and if none starts it flies toward or circles the target. Each attack sets
 * its own counter and its cooldown in the same step, so at most one attack runs at a time.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.entity.BeastThreatBalance;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AzureDragonEntity extends DivineBeastBossEntity {
    /**
     * Values are server ticks. At 20 ticks per second the 200-tick breath cooldown is 10 seconds,
     * and it restarts when the windup begins.
     */
    private static final int BREATH_COOLDOWN = 200, BREATH_WINDUP = 30, DIVE_COOLDOWN = 150;
    public static final int DIVE_DURATION = 60;
    /**
     * These are the final windup ticks during which the aim stops following the target. A 30-tick
     * windup tracks for 18 ticks and then stays fixed for 12.
     */
    public static final int BREATH_TRACKING_TICKS = 12;
    public static final int CLOSE_SWEEP_COOLDOWN = 70;
    public static final int CLOSE_SWEEP_WINDUP = 12;
    /**
     * This range is also the lower bound for breath, so a target inside it gets the sweep whenever
     * the sweep is ready.
     */
    public static final double CLOSE_SWEEP_TRIGGER_RANGE = 6.0D;
    public static final double CLOSE_SWEEP_HORIZONTAL_REACH = 2.4D;
    public static final double CLOSE_SWEEP_VERTICAL_REACH = 1.5D;
    /**
     * The starting cooldowns (80, 110, 35) are shorter than the full ones, so each attack becomes
     * available soon after spawning.
     */
    private int breathCooldown = 80,breathWindup,diveCooldown = 110,diveTicks,closeSweepCooldown = 35,closeSweepWindup; private Vec3 breathDirection = Vec3.ZERO;
    /**
     * 270000 is the same value that createAttributes passes to runtimeMaxHealth, so keep the two
     * equal.
     */
    public AzureDragonEntity(EntityType<? extends AzureDragonEntity> type, Level level){ super(type,level,140,true,270000); }
    public static AttributeSupplier.Builder createAttributes(){ return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(270000)).add(Attributes.ATTACK_DAMAGE,690).add(Attributes.ATTACK_KNOCKBACK,1).add(Attributes.MOVEMENT_SPEED,0.26).add(Attributes.FLYING_SPEED,0.52).add(Attributes.ARMOR,12).add(Attributes.ARMOR_TOUGHNESS,6).add(Attributes.KNOCKBACK_RESISTANCE,1).add(Attributes.FOLLOW_RANGE,64); }
    /**
     * Only looking goals are added here. Flight and attacks come from tickDivineBoss.
     */
    protected void registerGoals(){ goalSelector.addGoal(7,new LookAtPlayerGoal(this,Player.class,28)); goalSelector.addGoal(8,new RandomLookAroundGoal(this)); registerDivineTargets(); }
    protected void tickDivineBoss(ServerLevel level){ if(breathCooldown>0) breathCooldown--; if(diveCooldown>0) diveCooldown--; if(closeSweepCooldown>0) closeSweepCooldown--;
        if(closeSweepWindup>0){ tickCloseSweepWindup(level); return; }
        if(breathWindup>0){ tickBreathWindup(level); return; } if(diveTicks>0){ tickDive(level); return; }
        // When blocked sideways, it tries to fly 3 blocks up and skips the rest of the tick if
        // that call returns true.
        if(horizontalCollision && flyToLoadedWithClearance(level,position().add(0,3,0),1.1)) return;
        LivingEntity target=getTarget(); if(target==null||!target.isAlive()){ roamAirWhenIdle(level,0.78); return; }
        getLookControl().setLookAt(target,25,25); double distance=distanceTo(target);
        if(closeSweepCooldown<=0 && distance<=CLOSE_SWEEP_TRIGGER_RANGE){
            closeSweepWindup=CLOSE_SWEEP_WINDUP; closeSweepCooldown=CLOSE_SWEEP_COOLDOWN; holdInAir();
            level.playSound(null,blockPosition(),SoundEvents.TRIDENT_RIPTIDE_1.value(),SoundSource.HOSTILE,1.1f,0.72f); return;
        }
        // Breath needs the target between 6 and 26 blocks away and in line of sight. The near-zero
        // length check skips the breath when both eye positions coincide, so breathDirection is
        // only ever set from a normalized aim.
        if(breathCooldown<=0 && distance>=CLOSE_SWEEP_TRIGGER_RANGE && distance<=26 && hasLineOfSight(target)){ Vec3 aim=target.getEyePosition().subtract(getEyePosition()); if(aim.lengthSqr()>1.0E-5){ breathDirection=aim.normalize(); breathWindup=BREATH_WINDUP; breathCooldown=BREATH_COOLDOWN; holdInAir(); level.playSound(null,blockPosition(),SoundEvents.ENDER_DRAGON_GROWL,SoundSource.HOSTILE,1.4f,1.25f); return; } }
        // The 8 to 30 block dive band overlaps breath range, so a target 10 blocks away gets a
        // dive while breath is on cooldown.
        if(diveCooldown<=0 && distance>=8 && distance<=30 && hasLineOfSight(target)){ diveTicks=DIVE_DURATION; diveCooldown=DIVE_COOLDOWN; level.playSound(null,blockPosition(),SoundEvents.TRIDENT_RIPTIDE_3.value(),SoundSource.HOSTILE,1.2f,0.75f); return; }
        // A target moving 0.6 blocks per tick gives an 8-tick lead of 4.8 blocks, which is capped
        // to 4; the destination is then raised 3.5 blocks.
        if(distance>16){ Vec3 lead=boundedLead(target,8,4); flyToLoadedWithClearance(level,target.position().add(lead).add(0,3.5,0),1.3); } else orbitTarget(level,target); }
    /**
     * The destination circles at radius 10 driven by tickCount, so one lap takes about 180 ticks
     * (2π / 0.035). Its height varies between 5.3 and 7.7 blocks above the target.
     */
    private void orbitTarget(ServerLevel level,LivingEntity target){ double phase=tickCount*0.035; double radius=10; Vec3 destination = target.position().add(Math.cos(phase)*radius,6.5+Math.sin(phase*0.7)*1.2,Math.sin(phase)*radius); flyToLoadedWithClearance(level,destination,0.95); }

    /**
     * Sparks appear on even counter values, and the release happens on the tick the counter
     * reaches 0. Starting from 12, that gives 12 ticks of warning.
     */
    private void tickCloseSweepWindup(ServerLevel level){
        holdInAir();
        LivingEntity target=getTarget(); if(target!=null&&canAttack(target)) getLookControl().setLookAt(target,30,30);
        if(closeSweepWindup%2==0){ double spread=getBbWidth()*0.45+0.8; level.sendParticles(ParticleTypes.ELECTRIC_SPARK,getX(),getY()+getBbHeight()*0.45,getZ(),12,spread,0.55,spread,0.025); }
        closeSweepWindup--;
        if(closeSweepWindup==0) releaseCloseSweep(level);
    }

    private void releaseCloseSweep(ServerLevel level){
        swing(InteractionHand.MAIN_HAND);
        level.playSound(null,blockPosition(),SoundEvents.TRIDENT_THUNDER.value(),SoundSource.HOSTILE,1.35f,1.18f);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK,getX(),getY()+getBbHeight()*0.42,getZ(),14,getBbWidth()*0.55+0.9,0.65,getBbWidth()*0.55+0.9,0.01);
        // The search box is the hitbox grown by 2.4 horizontally and 1.5 vertically. Only victims
        // for which hurtCombatant returns true get knockback and lift.
        for(LivingEntity victim:combatants(level,getBoundingBox().inflate(CLOSE_SWEEP_HORIZONTAL_REACH,CLOSE_SWEEP_VERTICAL_REACH,CLOSE_SWEEP_HORIZONTAL_REACH),8)){
            if(!hurtCombatant(level,victim,690)) continue;
            knockAway(level,victim,0.9,690);
            victim.setDeltaMovement(victim.getDeltaMovement().add(0,0.25,0));
            // hurtMarked makes the server send the changed velocity to the client, so the extra
            // 0.25 upward push shows at once.
            victim.hurtMarked=true;
        }
    }

    /**
     * The aim follows the target's eyes plus a lead of up to 3 blocks only while breathWindup is
     * above 12, which leaves a dodge window. The release fans rays at -50, -25, 0, 25 and 50
     * degrees. It hits only victims whose direction from the mouth has a dot product of at least
     * 0.57 with breathDirection, which is about 55 degrees off-axis.
     */
    private void tickBreathWindup(ServerLevel level){ holdInAir(); LivingEntity target=getTarget(); if(breathWindup>BREATH_TRACKING_TICKS&&target!=null&&canAttack(target)){ Vec3 aim=target.getEyePosition().add(boundedLead(target,5,3)).subtract(getEyePosition()); if(aim.lengthSqr()>1.0E-5) breathDirection=aim.normalize(); } if(breathWindup%3==0){ Vec3 mouth=getEyePosition().add(breathDirection.scale(1.1)); level.sendParticles(ParticleTypes.ELECTRIC_SPARK,mouth.x,mouth.y,mouth.z,10,0.45,0.35,0.45,0.04); } if(--breathWindup==0) releaseBreath(level); }
    // Five-ray cone of sparks; victims within 18 blocks and roughly in front of the breath direction are hit.
    private void releaseBreath(ServerLevel level){ Vec3 origin=getEyePosition().add(breathDirection.scale(1.1)); level.playSound(null,blockPosition(),SoundEvents.TRIDENT_THUNDER.value(),SoundSource.HOSTILE,1.7f,0.78f); for(int ray=-2; ray<=2; ray++){ Vec3 rayDirection=rotateY(breathDirection,Math.toRadians(ray*25.0D)); for(int step=1; step<=12; step++){ Vec3 point=origin.add(rayDirection.scale(step*1.5D)); level.sendParticles(ParticleTypes.ELECTRIC_SPARK,point.x,point.y,point.z,2,0.16,0.16,0.16,0.01); } } AABB bounds=new AABB(origin,origin).inflate(18,9,18); for(LivingEntity victim:combatants(level,bounds,12)){ Vec3 toVictim=victim.getEyePosition().subtract(origin); double distance=toVictim.length(); if(distance<0.1||distance>18||toVictim.scale(1/distance).dot(breathDirection)<0.57) continue; if(hurtCombatant(level,victim,630)){ victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,100,1)); victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,60,0)); } } }
    /**
     * A dive stops when the target is lost, when the target is within 3.5 blocks (12.25 is 3.5
     * squared, which triggers diveImpact), or when its 60 ticks run out. It aims 1.2 blocks above
     * the predicted eye position.
     */
    private void tickDive(ServerLevel level){ LivingEntity target=getTarget(); if(target==null||!canAttack(target)){ diveTicks=0; holdInAir(); return; } getLookControl().setLookAt(target,35,35); Vec3 destination=target.getEyePosition().add(boundedLead(target,4,3)).add(0,1.2,0); flyToLoaded(level,destination,1.65); level.sendParticles(ParticleTypes.END_ROD,getX(),getY()+0.8,getZ(),3,0.45,0.35,0.45,0.01); if(distanceToSqr(target)<=12.25){ diveImpact(level); diveTicks=0; } else if(--diveTicks==0) holdInAir(); }
    /**
     * After the hits, the dragon keeps 35% of its velocity and gains 0.5 upward, so it rebounds
     * off the target instead of carrying on into it.
     */
    private void diveImpact(ServerLevel level){ swing(InteractionHand.MAIN_HAND); level.playSound(null,blockPosition(),SoundEvents.GENERIC_EXPLODE.value(),SoundSource.HOSTILE,1.2f,1.15f); level.sendParticles(ParticleTypes.ELECTRIC_SPARK,getX(),getY()+0.5,getZ(),12,1.8,0.8,1.8,0.08); for(LivingEntity victim:combatants(level,getBoundingBox().inflate(4,2.5,4),8)) if(hurtCombatant(level,victim,585)){ knockAway(level,victim,1,585); victim.setDeltaMovement(victim.getDeltaMovement().add(0,0.35,0)); victim.hurtMarked=true; } setDeltaMovement(getDeltaMovement().scale(0.35).add(0,0.5,0)); }
    /**
     * This is a rotation about the Y axis that keeps the vertical part of the breath direction.
     * The result is renormalized, so 12 steps of 1.5 cover 18 blocks.
     */
    private static Vec3 rotateY(Vec3 vector,double radians){ double cos=Math.cos(radians), sin=Math.sin(radians); return new Vec3(vector.x*cos-vector.z*sin,vector.y,vector.x*sin+vector.z*cos).normalize(); }
    // Horizontal movement prediction over the given ticks, capped at maxDistance.
    private static Vec3 boundedLead(LivingEntity target,double ticks,double maxDistance){ Vec3 lead=target.getDeltaMovement().multiply(ticks,0,ticks); double length=lead.horizontalDistance(); return length>maxDistance ? lead.scale(maxDistance/length) : lead; }
}
