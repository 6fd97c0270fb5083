/*
 * Drives one spawned copy of a ModelData. It maps ModelParts to the Display entities that show
 * them, moves those entities as a group and poses them for a given animation time. playAnimation
 * schedules a per-tick task that advances animTime by 0.05 seconds times the speed. On each tick
 * updateTransforms walks the part tree, interpolates each part's keyframes for the selected
 * animation and writes the world translation, rotation and scale into the entity's Transformation.
 * Every entity sits at the shared current location, so per-part placement lives only in the
 * transformation. Parts must be registered with addPart before updates reach them, and remove
 * cancels the task and deletes the entities.
 */
package VelviNor.Logix.supplyCrates.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Runtime instance that owns Display entities and updates them using shared {@link ModelData}.
 */
public class ModelInstance {
    private final ModelData data;
    private final Location rootLocation;
    /**
     * Only parts registered here receive transformations. Unregistered parts are still walked so
     * their children get the composed matrix.
     */
    private final Map<ModelPart, Display> parts = new HashMap<>();

    private final JavaPlugin plugin;
    /**
     * At most one animation task runs at a time, because playAnimation and remove cancel the
     * previous one.
     */
    private BukkitRunnable animationTask;

    // Animation State
    private float animTime = 0.0f;
    /**
     * Selects which keyframes apply. A null or unknown name falls back to the first id in the
     * map's iteration order, or to 0 when the map is empty.
     */
    private String currentAnim = null;

    // Rotation is applied in model-space.
    private float rootYaw = 0f; // degrees around +Y
    // Base scale applied to the whole model instance (can be overridden during animation updates)
    private float baseScale = 1.0f;

    // Current root location, moved by translate() and teleport()
    private Location currentLocation;

    /**
     * Both locations are cloned, so later edits to the caller's Location do not move the model.
     * rootLocation keeps the spawn point, while translate and teleport move currentLocation.
     */
    public ModelInstance(JavaPlugin plugin, ModelData data, Location root) {
        this.plugin = plugin;
        this.data = data;
        this.rootLocation = root.clone();
        this.currentLocation = root.clone();
    }

    public ModelData getData() { return data; }

    /**
     * A teleport duration of 0 makes position changes instant, while a one-tick interpolation
     * smooths each transformation update.
     */
    public void addPart(ModelPart part, Display entity) {
        parts.put(part, entity);
        entity.setTeleportDuration(0);
        entity.setInterpolationDuration(1);
        entity.setInterpolationDelay(0);
    }

    // =========================================================================
    //  MOVEMENT HELPERS
    // =========================================================================

    /**
     * Translate entire model by delta. Updates all display entity positions immediately.
     * Keyframes in future updateTransforms() calls will add their local offsets on top.
     */
    public void translate(Vector3f delta) {
        // Location.add mutates currentLocation in place, and then every valid entity is teleported
        // to that same root point.
        currentLocation.add(delta.x, delta.y, delta.z);
        for (Display d : parts.values()) {
            if (d != null && d.isValid()) d.teleport(currentLocation);
        }
    }

    /** Teleport entire model root to exact location. */
    public void teleport(Location loc) {
        this.currentLocation = loc.clone();
        for (Display d : parts.values()) {
            if (d != null && d.isValid()) d.teleport(currentLocation);
        }
    }

    /**
     * Returns a clone so callers cannot move the model by editing the result.
     */
    public Location getCurrentLocation() { return currentLocation.clone(); }

    // =========================================================================
    //  ROTATION / SCALE
    // =========================================================================

    public void setRotation(float yawDegrees) {
        // Re-poses at the current animTime so the new yaw shows without waiting for the next tick.
        // This pose uses baseScale and no offset.
        this.rootYaw = yawDegrees;
        updateTransforms(animTime); // apply immediately at current anim time
    }
    /**
     * Takes effect on the next updateTransforms call that uses baseScale.
     */
    public void setBaseScale(float scale) { this.baseScale = scale; }
    public float getBaseScale() { return baseScale; }
    public float getAnimTime() { return animTime; }

    /**
     * Removes the entities and clears the map, so later updates find no parts to drive.
     */
    public void remove() {
        if (animationTask != null && !animationTask.isCancelled()) {
            animationTask.cancel();
        }
        for (Display d : parts.values()) {
            if (d != null && d.isValid()) d.remove();
        }
        parts.clear();
    }

    /**
     * Resolves the animation id with the same fallback as playback and returns the latest matching
     * keyframe time, in seconds, across the whole tree.
     */
    public float getAnimationLength(String name) {
        Integer animIdObj = data.getAnimations().get(name);
        int fallbackId = 0;
        if (animIdObj == null && data.getAnimations() != null && !data.getAnimations().isEmpty()) {
            fallbackId = data.getAnimations().values().iterator().next();
        }
        int targetId = (animIdObj != null) ? animIdObj : fallbackId;
        return findMaxTime(data.getRoot(), targetId);
    }

    public void playAnimation(String name, Runnable onComplete) {
        playAnimation(name, 1.0f, onComplete);
    }

    /**
     * Restarting cancels any running task and resets time to 0. The task calls onComplete once,
     * after the last keyframe time plus half a second.
     */
    public void playAnimation(String name, float speedMultiplier, Runnable onComplete) {
        if (animationTask != null && !animationTask.isCancelled()) {
            animationTask.cancel();
        }
        this.currentAnim = name;
        this.animTime = 0.0f;

        // 20 ticks per second -> 0.05 seconds per tick
        Integer animIdObj = data.getAnimations().get(currentAnim);
        int fallbackId = 0;
        if (animIdObj == null && data.getAnimations() != null && !data.getAnimations().isEmpty()) {
            fallbackId = data.getAnimations().values().iterator().next();
        }
        int targetId = (animIdObj != null) ? animIdObj : fallbackId;
        // max is computed once, and keyframes with id 0 count toward it for every animation.
        float max = findMaxTime(data.getRoot(), targetId);

        animationTask = new BukkitRunnable() {
            @Override
            public void run() {
                // At speed 1 with max 1.0, the task stops on the first tick where animTime exceeds
                // 1.5, about 30 ticks after it starts.
                animTime += 0.05f * speedMultiplier;
                boolean running = updateTransforms(animTime);
                // updateTransforms always returns true, so this overrun check is what ends
                // playback. The pose is snapped to max before the task stops.
                if (animTime > max + 0.5f) { 
                    updateTransforms(max);
                    running = false;
                }
                if (!running) {
                    this.cancel();
                    if (onComplete != null) {
                        plugin.getLogger().info("Animation " + currentAnim + " finished. Calling callback.");
                        onComplete.run();
                    }
                }
            }
        };
        // Starts one tick after scheduling and repeats every tick on the server thread.
        animationTask.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Returns the recursive maximum keyframe time for animId. Id 0 on either side matches
     * everything, so a request for 0 returns the latest time across all keyframes. A tree without
     * keyframes gives 0.
     */
    public float findMaxTime(ModelPart part, int animId) {
        float max = 0.0f;
        if (part.getAnimation() != null) {
            for (Keyframe k : part.getAnimation()) {
                if ((animId == 0 || k.animId == 0 || k.animId == animId)) {
                    if (k.time > max) max = k.time;
                }
            }
        }
        for (ModelPart child : part.getChildren()) {
            float cMax = findMaxTime(child, animId);
            if (cMax > max) max = cMax;
        }
        return max;
    }

    public boolean updateTransforms(float time) {
        return updateTransforms(time, this.baseScale, new Vector3f(0, 0, 0));
    }

    public boolean updateTransforms(float time, float extraScale) {
        return updateTransforms(time, extraScale, new Vector3f(0, 0, 0));
    }

    /**
     * Also records time as animTime, which is the time setRotation re-poses at. With JOML
     * post-multiplication, a part point is scaled first, then rotated by the yaw, then shifted by
     * the offset.
     */
    public boolean updateTransforms(float time, float extraScale, Vector3f offsetTranslation) {
        this.animTime = time;
        Matrix4f rootTransform = new Matrix4f().identity()
                .translate(offsetTranslation)
                .rotateY((float) Math.toRadians(rootYaw))
                .scale(extraScale);

        updatePartRecursive(data.getRoot(), rootTransform, time);
        return true;
    }

    /**
     * Returns the interpolated location of the "primary" (highest translation) display.
     */
    public Location getInterpolatedPrimaryLocation() {
        // With no parts, the current location itself is returned.
        if (parts.isEmpty()) return currentLocation.clone();
        
        // Find part with largest translation
        Vector3f primaryTrans = new Vector3f();
        float maxMag = -1;
        
        // Picks the valid entity whose transformation translation has the largest squared length
        // and offsets currentLocation by that translation. For example, between (1,0,0) and
        // (0,2,0) the second is chosen.
        for (Display d : parts.values()) {
            if (d != null && d.isValid()) {
                Vector3f trans = d.getTransformation().getTranslation();
                float mag = trans.lengthSquared();
                if (mag > maxMag) {
                    maxMag = mag;
                    primaryTrans = trans;
                }
            }
        }
        
        return currentLocation.clone().add(primaryTrans.x, primaryTrans.y, primaryTrans.z);
    }

    /**
     * A keyframe channel replaces the part's rest transform only when the previous keyframe sets
     * that channel; otherwise the rest translation, rotation or scale is kept.
     */
    private void updatePartRecursive(ModelPart part, Matrix4f parentTransform, float time) {
        // 1. Calculate Local Transform from Keyframes
        Matrix4f local = new Matrix4f(part.getLocalTransform());

        if (part.getAnimation() != null && !part.getAnimation().isEmpty()) {
            Keyframe prev = null;
            Keyframe next = null;

            // The animation id is resolved for each part on every call, with the same fallback as
            // playAnimation.
            Integer animIdObj = data.getAnimations().get(currentAnim);
            int fallbackId = 0;
            if (animIdObj == null && data.getAnimations() != null && !data.getAnimations().isEmpty()) {
                fallbackId = data.getAnimations().values().iterator().next();
            }
            int targetId = (animIdObj != null) ? animIdObj : fallbackId;

            for (Keyframe k : part.getAnimation()) {
                // Keyframes with id 0 apply to every animation, and so does every keyframe when
                // the target id is 0.
                if (targetId != 0 && k.animId != 0 && k.animId != targetId) continue;

                // prev is the latest keyframe at or before time, and next is the earliest one
                // after it. With times 0, 1 and 2 and time 1.25, prev is 1 and next is 2. Before
                // the first keyframe prev stays null and the rest pose is used.
                if (k.time <= time) {
                    if (prev == null || k.time > prev.time) {
                        prev = k;
                    }
                }
                if (k.time > time) {
                    if (next == null || k.time < next.time) {
                        next = k;
                    }
                }
            }

            Vector3f basePos = new Vector3f();
            Quaternionf baseRot = new Quaternionf();
            Vector3f baseScl = new Vector3f();
            
            part.getLocalTransform().getTranslation(basePos);
            part.getLocalTransform().getUnnormalizedRotation(baseRot);
            part.getLocalTransform().getScale(baseScl);

            Vector3f animPos = new Vector3f();
            Quaternionf animRot = new Quaternionf();
            Vector3f animScl = new Vector3f(1, 1, 1);
            
            if (prev != null) {
                float t = 0.0f;
                // Progress runs from 0 at prev to 1 at next. For example, prev 1.0, next 2.0 and
                // time 1.25 give 0.25, which smoothstep turns into 0.15625. With no later keyframe
                // t stays 0 and prev's values are held.
                if (next != null && next.time > prev.time) {
                    float totalDuration = (next.time - prev.time);
                    float progress = (time - prev.time) / totalDuration;
                    
                    t = progress;
                    
                    // --- LUT SAMPLING ---
                    if ("lut".equals(prev.interpolation) && prev.curveLUT != null && !prev.curveLUT.isEmpty()) {
                        t = sampleLUT(progress, prev.curveLUT);
                    }
                    else if ("catmullrom".equalsIgnoreCase(prev.interpolation) || "smooth".equalsIgnoreCase(prev.interpolation)) {
                        t = t * t * (3 - 2 * t); // simple smoothstep
                    } else if ("step".equalsIgnoreCase(prev.interpolation)) {
                        t = 0.0f; // hold previous value
                    }
                    
                    // Clamping stops LUT outputs outside 0..1 from extrapolating the lerp and
                    // slerp.
                    if (t > 1.0f) t = 1.0f;
                    if (t < 0.0f) t = 0.0f;
                }

                if (prev.position != null) {
                    if (next != null && next.position != null) animPos = new Vector3f(prev.position).lerp(next.position, t);
                    else animPos = new Vector3f(prev.position);
                }
                
                if (prev.rotation != null) {
                    if (next != null && next.rotation != null) {
                        // Euler angles are turned into quaternions and slerped, instead of each
                        // angle being lerped on its own.
                        Quaternionf qPrev = new Quaternionf().rotationXYZ(prev.rotation.x, prev.rotation.y, prev.rotation.z);
                        Quaternionf qNext = new Quaternionf().rotationXYZ(next.rotation.x, next.rotation.y, next.rotation.z);
                        animRot = qPrev.slerp(qNext, t);
                    } else {
                        animRot = new Quaternionf().rotationXYZ(prev.rotation.x, prev.rotation.y, prev.rotation.z);
                    }
                }
                
                if (prev.scale != null) {
                    if (next != null && next.scale != null) animScl = new Vector3f(prev.scale).lerp(next.scale, t);
                    else animScl = new Vector3f(prev.scale);
                }
            }

            Vector3f finalPos = (prev != null && prev.position != null) ? animPos : basePos;
            Quaternionf finalRot = (prev != null && prev.rotation != null) ? animRot : baseRot;
            Vector3f finalScl = (prev != null && prev.scale != null) ? animScl : baseScl;

            // Rebuilt in translate, rotate, scale order, the same order used when the world matrix
            // is split below.
            local.identity().translate(finalPos).rotate(finalRot).scale(finalScl);
        }

        // 2. Combine with Parent
        Matrix4f world = new Matrix4f(parentTransform).mul(local);

        // 3. Apply to Entity
        if (parts.containsKey(part)) {
            Display d = parts.get(part);
            if (d != null && d.isValid()) {
                // The composed world matrix is split back into translation, rotation and scale for
                // the entity's Transformation.
                Vector3f t = world.getTranslation(new Vector3f());
                Quaternionf r = world.getUnnormalizedRotation(new Quaternionf());
                Vector3f s = world.getScale(new Vector3f());
                
                // Culling: Hide completely if near zero scale
                if (Math.abs(s.x) < 0.01f && Math.abs(s.y) < 0.01f && Math.abs(s.z) < 0.01f) {
                    d.setViewRange(0.0f);
                } else {
                    d.setViewRange(1.0f); // Restore visibility
                }

                // Keep each scale axis at least 0.1 in magnitude, preserving sign
                if (Math.abs(s.x) < 0.1f) s.x = s.x < 0.0f ? -0.1f : 0.1f;
                if (Math.abs(s.y) < 0.1f) s.y = s.y < 0.0f ? -0.1f : 0.1f;
                if (Math.abs(s.z) < 0.1f) s.z = s.z < 0.0f ? -0.1f : 0.1f;

                // Define smooth interpolation duration (in ticks)
                int interp = 1; 
                // The right rotation is identity, so all rotation goes into the left rotation.
                Transformation tr = new Transformation(t, r, s, new Quaternionf());
                d.setInterpolationDuration(interp);
                d.setInterpolationDelay(0);
                d.setTransformation(tr);
            }
        }

        // Children receive this part's world matrix, so a parent's animation carries over to them.
        for (ModelPart child : part.getChildren()) {
            updatePartRecursive(child, world, time);
        }
    }

    /**
     * Maps curve progress x to an eased value by piecewise-linear interpolation over points sorted
     * by x, which the binary search depends on. For example, with points (0,0), (0.5,0.8) and
     * (1,1), x=0.25 selects neighbours 0 and 1 with alpha 0.5 and gives 0.4. Inputs at or beyond 0
     * or 1 return the end points' y.
     */
    private float sampleLUT(float x, List<Vector2f> lut) {
        if (lut.isEmpty()) return x;
        if (x <= 0.0f) return lut.get(0).y;
        if (x >= 1.0f) return lut.get(lut.size() - 1).y;
        // Binary search for range containing x
        int low = 0;
        int high = lut.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            float midX = lut.get(mid).x;
            if (midX < x) {
                low = mid + 1;
            } else if (midX > x) {
                high = mid - 1;
            } else {
                return lut.get(mid).y; // exact match
            }
        }
        // At this point, 'low' is the insertion point i.e. lut[low-1].x < x < lut[low].x
        int prevIndex = low - 1;
        int nextIndex = low;
        if (prevIndex < 0) prevIndex = 0;
        if (nextIndex >= lut.size()) nextIndex = lut.size() - 1;
        if (prevIndex == nextIndex) return lut.get(prevIndex).y;

        // Linear interpolation between previous and next points
        Vector2f p1 = lut.get(prevIndex);
        Vector2f p2 = lut.get(nextIndex);
        float range = p2.x - p1.x;
        if (range < 0.0001f) return p1.y; // avoid division by zero
        float alpha = (x - p1.x) / range;
        return p1.y + alpha * (p2.y - p1.y);
    }
}
