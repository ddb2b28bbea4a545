package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.state.BlackboardState;

import java.util.Random;

import zenratia.sim.time.WorldTimeSettingsSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The sky of a game session: a sun DirectionalLight and an AmbientLight on
 *  the root node, the sky color as the viewport background, stars at night
 *  and the fog settings shared with the world views through the session
 *  blackboard.  Everything follows the time of day given by the session's
 *  time settings, which derive it from the session's WorldTime.  A local
 *  override (0 in the open, 1 fully enclosed) that eases toward the target
 *  set by the avatar darkens the sky and the lights when the avatar is
 *  indoors or underwater.
 */
public class EnvironmentState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(EnvironmentState.class);

    private static final ColorRGBA DAY_SKY = new ColorRGBA(0.5f, 0.7f, 1f, 1f);
    private static final ColorRGBA NIGHT_SKY = new ColorRGBA(0.01f, 0.01f, 0.04f, 1f);
    private static final ColorRGBA SUNSET_SKY = new ColorRGBA(0.9f, 0.5f, 0.3f, 1f);
    private static final ColorRGBA SUN_COLOR = new ColorRGBA(1f, 0.95f, 0.85f, 1f);
    private static final ColorRGBA SUNSET_SUN_COLOR = new ColorRGBA(1f, 0.6f, 0.35f, 1f);
    private static final float DAY_AMBIENT = 0.45f;
    private static final float NIGHT_AMBIENT = 0.08f;

    // Default fog distance, matching the default terrain level of the in-game menu
    private static final double DEFAULT_FOG_DISTANCE = 3072;

    private WorldTimeSettingsSystem timeSettings;

    // Created up front because other session states ask for it during
    // their own initialization, which may run before ours.
    private FogSettings fogSettings;

    private Node rootNode;
    private ViewPort viewPort;
    private Camera camera;
    private ColorRGBA originalBackground = new ColorRGBA();

    private DirectionalLight sun = new DirectionalLight();
    private AmbientLight ambient = new AmbientLight();
    private ColorRGBA skyColor = new ColorRGBA();
    private ColorRGBA fogColor = new ColorRGBA();

    private Geometry stars;
    private int starCount = 1000;
    private float starDistance = 1000;
    private boolean starsEnabled = true;

    private double localOverride;
    private double localOverrideTarget;
    // How much of the override range is crossed per second
    private double overrideSpeed = 0.5;

    public EnvironmentState( WorldTimeSettingsSystem timeSettings ) {
        this.timeSettings = timeSettings;
        this.fogSettings = new FogSettings();
        fogSettings.setFogDistance(DEFAULT_FOG_DISTANCE);
        // A clone is handed over so the settings never hold the working fogColor, which changes
        // every frame.
        fogColor.set(DAY_SKY);
        fogSettings.setFogColor(fogColor.clone());
    }

    public FogSettings getFogSettings() {
        return fogSettings;
    }

    /**
     *  Sets how enclosed the local space is, 0 for the open sky up to 1 for
     *  completely dark surroundings.  The lighting eases toward it.
     */
    public void setLocalOverrideTarget( double target ) {
        // Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        this.localOverrideTarget = Math.max(0, Math.min(1, target));
    }

    public void setStarsEnabled( boolean starsEnabled ) {
        this.starsEnabled = starsEnabled;
        if( stars != null ) {
            stars.setCullHint(starsEnabled ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        }
    }

    public boolean isStarsEnabled() {
        return starsEnabled;
    }

    /**
     *  Returns the time of day as a fraction of the day: 0 is midnight,
     *  0.5 is noon.
     */
    protected double getTimeOfDay() {
        return timeSettings.getTimeOfDay();
    }

    @Override
    protected void initialize( Application app ) {
        this.rootNode = ((SimpleApplication)app).getRootNode();
        this.viewPort = app.getViewPort();
        this.camera = app.getCamera();

        // The session blackboard must exist by now, because the state is looked up as required.
        getState("session", BlackboardState.class, true).getBlackboard().set(FogSettings.class, fogSettings);

        sun.setName("sun");
        ambient.setName("ambient");

        this.stars = createStars(app);
        // Applies the cull hint now that the stars exist; before initialize only the flag is
        // stored.
        setStarsEnabled(starsEnabled);
    }

    protected Geometry createStars( Application app ) {
        // Seeded with the star count, so the same sky comes back every session for a given count.
        Random random = new Random(starCount);
        float[] pos = new float[starCount * 3];
        for( int i = 0; i < starCount; i++ ) {
            // Uniform directions on the sphere
            float z = random.nextFloat() * 2 - 1;
            float angle = random.nextFloat() * FastMath.TWO_PI;
            // The radius of the ring at height z, which keeps every point on the unit sphere
            // before it is scaled to starDistance.
            float r = FastMath.sqrt(1 - z * z);
            pos[i * 3] = r * FastMath.cos(angle) * starDistance;
            pos[i * 3 + 1] = z * starDistance;
            pos[i * 3 + 2] = r * FastMath.sin(angle) * starDistance;
        }
        Mesh mesh = new Mesh();
        mesh.setMode(Mesh.Mode.Points);
        mesh.setBuffer(VertexBuffer.Type.Position, 3, pos);
        mesh.updateBound();

        Material mat = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        // Starts fully transparent; updateEnvironment sets the alpha every frame.
        mat.setColor("Color", new ColorRGBA(1, 1, 1, 0));
        mat.setFloat("PointSize", 2);
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // The stars must not write depth, or they would hide whatever else is drawn in the sky
        // bucket behind them.
        mat.getAdditionalRenderState().setDepthWrite(false);

        Geometry geom = new Geometry("stars", mesh);
        geom.setMaterial(mat);
        geom.setQueueBucket(RenderQueue.Bucket.Sky);
        geom.setShadowMode(RenderQueue.ShadowMode.Off);
        return geom;
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Saved so that onDisable can restore the viewport's background.
        originalBackground.set(viewPort.getBackgroundColor());
        rootNode.addLight(sun);
        rootNode.addLight(ambient);
        rootNode.attachChild(stars);
        // A tpf of 0 leaves the override where it is and only applies the current time of day.
        updateEnvironment(0);
    }

    @Override
    protected void onDisable() {
        rootNode.removeLight(sun);
        rootNode.removeLight(ambient);
        stars.removeFromParent();
        viewPort.setBackgroundColor(originalBackground);
    }

    @Override
    public void update( float tpf ) {
        updateEnvironment(tpf);
    }

    protected void updateEnvironment( float tpf ) {

        // Ease the local override toward its target
        double step = overrideSpeed * tpf;
        double delta = localOverrideTarget - localOverride;
        if( Math.abs(delta) <= step ) {
            localOverride = localOverrideTarget;
        } else {
            localOverride += Math.signum(delta) * step;
        }
        float darken = (float)localOverride;

        // The sun rises in the east (+x) at 6:00, is highest at noon and
        // sets in the west at 18:00, tilted a little to the south.
        double angle = (getTimeOfDay() - 0.25) * Math.PI * 2;
        Vector3f sunPos = new Vector3f((float)Math.cos(angle), (float)Math.sin(angle), 0.3f).normalizeLocal();
        float height = sunPos.y;
        // A light direction points the way the light travels, from the sun toward the scene.
        sun.setDirection(sunPos.negate());

        // Daylight is 0 below a height of -0.1 and 1 above 0.2. Twilight is 1 with the sun on the
        // horizon and 0 once it is 0.2 above or below.
        float daylight = smoothStep(-0.1f, 0.2f, height);
        float twilight = Math.max(0, 1 - Math.abs(height) / 0.2f);

        ColorRGBA sunColor = new ColorRGBA().interpolateLocal(SUN_COLOR, SUNSET_SUN_COLOR, twilight);
        // A fully enclosed space keeps 20% of the sun.
        sun.setColor(sunColor.multLocal(daylight * (1 - 0.8f * darken)));

        // Ambient ranges from 0.08 at night to 0.45 by day; a fully enclosed space keeps 30% of
        // it.
        float amb = (NIGHT_AMBIENT + (DAY_AMBIENT - NIGHT_AMBIENT) * daylight) * (1 - 0.7f * darken);
        ambient.setColor(new ColorRGBA(amb, amb, amb, 1));

        skyColor.interpolateLocal(NIGHT_SKY, DAY_SKY, daylight);
        // The sunset tint is at most half, and only while there is some daylight.
        skyColor.interpolateLocal(SUNSET_SKY, twilight * 0.5f * daylight);
        // A fully enclosed space keeps 15% of the sky's brightness.
        float skyLevel = 1 - 0.85f * darken;
        skyColor.r *= skyLevel;
        skyColor.g *= skyLevel;
        skyColor.b *= skyLevel;
        skyColor.a = 1;
        viewPort.setBackgroundColor(skyColor);

        // Fog changes make the world views revisit all of their geometry, so
        // only pass on changes that can be seen.
        if( Math.abs(fogColor.r - skyColor.r) > 0.01f
            || Math.abs(fogColor.g - skyColor.g) > 0.01f
            || Math.abs(fogColor.b - skyColor.b) > 0.01f ) {
            fogColor.set(skyColor);
            fogSettings.setFogColor(fogColor.clone());
        }

        float starAlpha = (1 - daylight) * (1 - darken);
        stars.getMaterial().setColor("Color", new ColorRGBA(1, 1, 1, starAlpha));
        // The stars stay centered on the camera, so they always sit starDistance away from the
        // view.
        stars.setLocalTranslation(camera.getLocation());
    }

    private static float smoothStep( float edge0, float edge1, float x ) {
        // The edges must differ. t is clamped, so x beyond the edges gives exactly 0 or 1.
        float t = Math.max(0, Math.min(1, (x - edge0) / (edge1 - edge0)));
        return t * t * (3 - 2 * t);
    }
}
