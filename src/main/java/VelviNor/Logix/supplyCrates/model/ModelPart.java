/*
 * Represents one node in a tree of model parts. Each part has a name, a local Matrix4f transform
 * and child parts, plus optional keyframe animation and block or item data strings that callers
 * attach after construction and read back unchanged.
 */
package VelviNor.Logix.supplyCrates.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class ModelPart {

    private String name;
    private final List<ModelPart> children = new ArrayList<>();
    private Matrix4f localTransform;

    // Animation keyframes for this part (if any)
    private List<Keyframe> animation;

    // Custom data storage
    private String blockDataString;
    private String itemDataString;
    private String itemTagHead;

    public ModelPart(String name, Matrix4f localTransform) {
        this.name = name;
        this.localTransform = localTransform;
    }

    public void addChild(ModelPart child) {
        children.add(child);
    }

    /**
     * Returns the live child list, not a copy, so anything added through it becomes a child of
     * this part.
     */
    public List<ModelPart> getChildren() {
        return children;
    }

    public Matrix4f getLocalTransform() {
        return localTransform;
    }

    public void setBlockData(String blockData) {
        this.blockDataString = blockData;
    }

    public String getBlockData() {
        return blockDataString;
    }

    /**
     * Item data and its tag head are always set together, so passing null for either overwrites
     * the stored value with null.
     */
    public void setItemData(String itemData, String itemTagHead) {
        this.itemDataString = itemData;
        this.itemTagHead = itemTagHead;
    }

    public String getItemData() {
        return itemDataString;
    }

    public String getItemTagHead() {
        return itemTagHead;
    }

    public void setAnimation(List<Keyframe> animation) {
        this.animation = animation;
    }

    public List<Keyframe> getAnimation() {
        return animation;
    }
}
