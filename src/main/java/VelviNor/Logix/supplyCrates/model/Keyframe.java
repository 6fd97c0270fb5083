/*
 * Plain mutable holder for one animation sample of a part, filled by BdEngineLoader and read by
 * ModelInstance.
 */
package VelviNor.Logix.supplyCrates.model;

import java.util.List;

import org.joml.Vector2f;
import org.joml.Vector3f;

public class Keyframe {
    public float time;
    public Vector3f position;
    public Vector3f rotation;
    public Vector3f scale;
    public int animId = 0;
    public String interpolation = "linear";
    
    // Custom Curve points for LUT mode
    public List<Vector2f> curveLUT; 
}
