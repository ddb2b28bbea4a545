package zenratia.client.ui.map;

import com.jme3.math.Vector2f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.core.GuiControl;

import zenratia.shape.IconName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An extension of the IconComponent that can also look into
 *  an icon map to pick the image.  This is useful because the
 *  IconComponent can predictably resize.
 *  This only supports square sub-images for now.
 *
 */
public class AtlasIconComponent extends IconComponent {

    static Logger log = LoggerFactory.getLogger(AtlasIconComponent.class);

    private Integer xCell;
    private Integer yCell;
    private Geometry icon;

    public AtlasIconComponent( IconName iconName ) {
        super(iconName.getImageName());

        this.xCell = iconName.getX();
        this.yCell = iconName.getY();
        resetTextureCoordinates();
    }

    @Override
    public AtlasIconComponent clone() {
        return (AtlasIconComponent)super.clone();
    }

    public void setCell( Integer xCell, Integer yCell ) {
        this.xCell = xCell;
        this.yCell = yCell;
        resetTextureCoordinates();
    }

    /**
     * The atlas is an 8x8 grid. Cell (x, y) maps to the range x/8 to (x+1)/8 horizontally and y/8
     * to (y+1)/8 vertically. For example, cell (3, 7) gives 0.375–0.5 by 0.875–1.0. A null cell
     * uses the whole texture.
     */
    protected void resetTextureCoordinates() {

        Geometry icon = getIcon();
        // No geometry may exist yet. createIcon() reapplies the coordinates once it does.
        if( icon == null ) {
            return;
        }

        Mesh mesh = icon.getMesh();
        if( xCell == null || yCell == null ) {
            mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, new float[] {0,0, 1,0, 1,1, 0,1 });
        } else {
            float x = xCell / 8.0f;
            float y = yCell / 8.0f;
            float cellSize = 1.0f/8.0f;
            mesh.setBuffer(VertexBuffer.Type.TexCoord, 2,
                                new float[] { x, y, x+cellSize, y, x+cellSize, y+cellSize, x, y+cellSize });
        }
    }

    @Override
    protected void createIcon() {
        super.createIcon();
        // A newly created icon starts with its own texture coordinates, so the cell mapping is
        // applied again here.
        findIcon();
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        findIcon();
    }

    /**
     * Lemur's IconComponent keeps its geometry private: it is the last "icon:" geometry that it
     * attaches to our node, which happens only while attached.
     */
    private void findIcon() {
        icon = null;
        if( isAttached() ) {
            for( Spatial s : getNode().getChildren() ) {
                if( s instanceof Geometry && s.getName() != null && s.getName().startsWith("icon:") ) {
                    icon = (Geometry)s;
                }
            }
        }
        resetTextureCoordinates();
    }

    protected Geometry getIcon() {
        return icon;
    }

    @Override
    protected Vector2f getEffectiveIconSize() {
        return super.getEffectiveIconSize();
    }
}
