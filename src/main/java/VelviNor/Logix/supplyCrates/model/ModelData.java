/*
 * Holder with final fields for a parsed model: its name, root ModelPart, animation name-to-id map
 * and placement offsets, read by the ModelInstances that render it. The shorter constructors set
 * the floor offset and the XZ center to zero.
 */
package VelviNor.Logix.supplyCrates.model;

import java.util.Map;

/**
 * Parsed model template (shared) that can spawn many {@link ModelInstance}s.
 */
public class ModelData {
    private final String name;
    private final ModelPart root;
    /**
     * Maps animation names to the ids stored in Keyframe.animId. The map is kept as passed, not
     * copied.
     */
    private final Map<String, Integer> animations;
    private final float yFloorOffset;   // lowest leaf Y of the model, used as floor offset
    private final float centerX;        // XZ center of full model
    private final float centerZ;

    public ModelData(String name, ModelPart root, Map<String, Integer> animations) {
        this(name, root, animations, 0f, 0f, 0f);
    }

    public ModelData(String name, ModelPart root, Map<String, Integer> animations, float yFloorOffset) {
        this(name, root, animations, yFloorOffset, 0f, 0f);
    }

    public ModelData(String name, ModelPart root, Map<String, Integer> animations, float yFloorOffset, float centerX, float centerZ) {
        this.name = name;
        this.root = root;
        this.animations = animations;
        this.yFloorOffset = yFloorOffset;
        this.centerX = centerX;
        this.centerZ = centerZ;
    }

    public ModelPart getRoot() { return root; }
    public Map<String, Integer> getAnimations() { return animations; }
    public String getName() { return name; }
    public float getYFloorOffset() { return yFloorOffset; }
    public float getCenterX() { return centerX; }
    public float getCenterZ() { return centerZ; }
}
