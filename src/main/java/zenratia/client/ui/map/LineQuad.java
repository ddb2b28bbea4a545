package zenratia.client.ui.map;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A flat quad that draws a line of fixed width between two
 *  points in the x/y plane.  The line's style is a horizontal
 *  strip of a style texture: v runs across the line and u along
 *  it, repeating once every eight line widths.
 */
public class LineQuad {

    static Logger log = LoggerFactory.getLogger(LineQuad.class);

    private float width = 4;
    private Mesh mesh;
    private Vector3f end1 = new Vector3f();
    private Vector3f end2 = new Vector3f();
    private float v1 = 0;
    private float v2 = 1;

    public LineQuad( ColorRGBA color ) {
        this.mesh = new Mesh();
        // Placeholder buffers of the right sizes. resetMesh() replaces them straight away.
        mesh.setBuffer(VertexBuffer.Type.Position, 3, new float[12]);
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[8]);
        // The vertex color is fixed when the quad is created.
        mesh.setBuffer(VertexBuffer.Type.Color, 4, new float[] {
                color.r, color.g, color.b, color.a,
                color.r, color.g, color.b, color.a,
                color.r, color.g, color.b, color.a,
                color.r, color.g, color.b, color.a
            });
        // Two triangles over the corners end1-side, end2-side, end2+side and end1+side.
        mesh.setBuffer(VertexBuffer.Type.Index, 3, new short[] { 0, 1, 2, 0, 2, 3 });
        resetMesh();
    }

    public Mesh getMesh() {
        return mesh;
    }

    public void updateEnds( Vector3f end1, Vector3f end2 ) {
        this.end1.set(end1);
        this.end2.set(end2);
        resetMesh();
    }

    /**
     *  Sets the strip of the style texture that the line shows, from v1
     *  on one side of the line to v2 on the other.
     */
    public void updateStyle( float v1, float v2 ) {
        this.v1 = v1;
        this.v2 = v2;
        resetMesh();
    }

    protected void resetMesh() {
        Vector3f dir = end2.subtract(end1);
        float length = dir.length();

        // The sides are half a width either side of the line
        Vector3f side = new Vector3f(-dir.y, dir.x, 0);
        // At zero length the side stays zero, so the quad collapses to a line and there is no
        // division by zero.
        if( length > 0 ) {
            side.multLocal(width * 0.5f / length);
        }

        mesh.setBuffer(VertexBuffer.Type.Position, 3, new float[] {
                end1.x - side.x, end1.y - side.y, end1.z,
                end2.x - side.x, end2.y - side.y, end2.z,
                end2.x + side.x, end2.y + side.y, end2.z,
                end1.x + side.x, end1.y + side.y, end1.z
            });

        // For example, with width 4 and a length of 64, u = 64 / 32 = 2, so the style strip
        // repeats twice along the line.
        float u = length / (width * 8);
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[] {
                0, v1,
                u, v1,
                u, v2,
                0, v2
            });

        // Keeps culling in step with the moved corners.
        mesh.updateBound();
        // The picking data was built for the old corners
        mesh.clearCollisionData();
    }
}
