/*
 * Turns a preset name into a fixed particle definition for an effect id. Five simple presets use
 * the shorter Particle constructor with velocity only. Four bedrock_ender presets go through
 * measured, which adds a ParticlePhysics with steady emission and fixed colour-like values.
 * bedrock_ender_wave builds its Particle and ParticlePhysics directly with instant emission. Any
 * other name throws EditorImportException.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Vector3;

import java.util.List;

/** Bounded particle profiles for V3 particle resource presets. */
public final class CosmeticParticleProfiles {
  /**
   * Shared zero vector used where a preset needs no velocity, box extent or acceleration.
   */
  private static final Vector3 ZERO = new Vector3(0.0, 0.0, 0.0);

  private CosmeticParticleProfiles() {}

  /**
   * The id is stored unchanged. A null preset makes the String switch throw NullPointerException
   * rather than reach the default branch.
   */
  public static CosmeticEffects.Particle fromPreset(String id, String preset)
      throws EditorImportException {
    return switch (preset) {
      // The simple presets share size 0.08 and an upward velocity of 0.4. They differ only in
      // particle cap, lifetime in milliseconds and emission rate, for example 16 particles living
      // 900 ms for sparkle versus 32 living 2000 ms for trail.
      case "sparkle" -> simple(id, preset, 16, 900, 24.0, 0.08, new Vector3(0.0, 0.4, 0.0));
      case "trail" -> simple(id, preset, 32, 2_000, 20.0, 0.08, new Vector3(0.0, 0.4, 0.0));
      case "burst" -> simple(id, preset, 24, 600, 40.0, 0.08, new Vector3(0.0, 0.4, 0.0));
      case "ring" -> simple(id, preset, 32, 1_200, 32.0, 0.08, new Vector3(0.0, 0.4, 0.0));
      case "smoke_puff" -> simple(id, preset, 12, 1_800, 12.0, 0.08, new Vector3(0.0, 0.4, 0.0));
      // Implode emits from the surface of a box with half extents 1.2, 1.8 and 1.2, moving inward
      // at speed 6 with no acceleration. Each particle lives 0.2 to 0.3 seconds with a constant
      // size curve.
      case "bedrock_ender_implode" -> measured(id, preset, 58, 200, 300.0, 0.4,
          new Vector3(1.2, 1.8, 1.2), 0.0, true, CosmeticEffects.EmitterShape.BOX,
          CosmeticEffects.DirectionMode.INWARD, 6.0, 6.0, ZERO, ZERO, 1.0, 0.2, 0.3,
          List.of(1.0));
      case "bedrock_ender_explode" -> measured(id, preset, 39, 200, 200.0, 0.4,
          new Vector3(0.2, 0.4, 0.2), 0.0, false, CosmeticEffects.EmitterShape.BOX,
          CosmeticEffects.DirectionMode.OUTWARD, 5.0, 10.0, new Vector3(0.0, -1.0, 0.0),
          new Vector3(0.0, -1.0, 0.0), 5.0, 1.2, 2.0, List.of(1.0));
      // Burst uses a sphere of radius 0.3 instead of box extents. Acceleration is drawn between -6
      // and 6 on x and y only, and the size curve rises from 0 to 1 and back to 0.
      case "bedrock_ender_burst" -> measured(id, preset, 58, 200, 300.0, 0.3, ZERO, 0.3,
          false, CosmeticEffects.EmitterShape.SPHERE,
          CosmeticEffects.DirectionMode.RANDOM_XY_FORWARD, 6.0, 6.0, new Vector3(-6.0, -6.0, 0.0),
          new Vector3(6.0, 6.0, 0.0), 1.0, 0.1, 0.8,
          List.of(0.0, 0.91, 1.0, 0.91, 0.0));
      case "bedrock_ender_stripes" -> measured(id, preset, 50, 1_000, 50.0, 0.4, ZERO, 0.0,
          false, CosmeticEffects.EmitterShape.POINT,
          CosmeticEffects.DirectionMode.RANDOM_XY_BACKWARD, 10.0, 10.0, ZERO, ZERO, 2.0, 0.8,
          0.8, List.of(1.0));
      // A single particle with instant emission, size 1.5 and a size curve that grows over ten
      // points from 0.18 to 1.0.
      case "bedrock_ender_wave" -> new CosmeticEffects.Particle(id, preset, 1, 1, 1.0, 1.5,
          0.0, 0.88, 0.48, 1.0, ZERO,
          new CosmeticEffects.ParticlePhysics(200, CosmeticEffects.EmissionMode.INSTANT, 1,
          CosmeticEffects.EmitterShape.POINT, ZERO, 0.0, false,
          CosmeticEffects.DirectionMode.FIXED_BACKWARD, 8.0, 8.0, ZERO, ZERO, 2.0, 1.0, 1.0,
          List.of(0.18, 0.36, 0.51, 0.63, 0.72, 0.80, 0.87, 0.92, 0.97, 1.0)));
      default -> throw new EditorImportException(
          "V3 particle resource uses an unsupported bounded preset");
    };
  }

  private static CosmeticEffects.Particle simple(
      String id,
      String preset,
      int maximumParticles,
      int lifetimeMillis,
      double emissionRate,
      double size,
      Vector3 velocity) {
    return new CosmeticEffects.Particle(id, preset, maximumParticles, lifetimeMillis,
        emissionRate, size, 1.0, 1.0, 1.0, 1.0, velocity);
  }

  /**
   * Every measured preset gets the same four values after size, zero velocity, and the leading 200
   * and 1 passed to ParticlePhysics. Only the arguments listed here vary between presets.
   */
  private static CosmeticEffects.Particle measured(
      String id,
      String preset,
      int maximumParticles,
      int lifetimeMillis,
      double emissionRate,
      double size,
      Vector3 shapeHalfDimensions,
      double radius,
      boolean surfaceOnly,
      CosmeticEffects.EmitterShape shape,
      CosmeticEffects.DirectionMode directionMode,
      double minimumSpeed,
      double maximumSpeed,
      Vector3 minimumAcceleration,
      Vector3 maximumAcceleration,
      double drag,
      double minimumLifetimeSeconds,
      double maximumLifetimeSeconds,
      List<Double> sizeCurve) {
    return new CosmeticEffects.Particle(id, preset, maximumParticles, lifetimeMillis,
        emissionRate, size, 0.0, 0.9, 0.3, 1.0, ZERO,
        new CosmeticEffects.ParticlePhysics(200, CosmeticEffects.EmissionMode.STEADY, 1, shape,
        shapeHalfDimensions, radius, surfaceOnly, directionMode, minimumSpeed, maximumSpeed,
        minimumAcceleration, maximumAcceleration, drag, minimumLifetimeSeconds,
        maximumLifetimeSeconds, sizeCurve));
  }
}
