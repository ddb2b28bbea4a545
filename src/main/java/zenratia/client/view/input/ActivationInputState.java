package zenratia.client.view.input;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.input.KeyInput;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zenratia.client.BackgroundRetrieverState;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;
import zenratia.client.ui.PromptListener;
import zenratia.client.ui.UserPromptState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.OriginalDiggerManipulator;
import zenratia.client.view.WorldMarkerState;
import zenratia.client.view.object.ModelViewState;
import zenratia.es.Holding;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectName;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationInputState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ActivationInputState.class);

    public static final String GROUP_ACTIVATION = "Activation";

    public static final FunctionId F_PRIMARY = new FunctionId(GROUP_ACTIVATION, "Primary");
    public static final FunctionId F_PRIMARY_ALT = new FunctionId(GROUP_ACTIVATION, "Primary Alt");
    public static final FunctionId F_SECONDARY = new FunctionId(GROUP_ACTIVATION, "Secondary");

    // Still working out whether we'll need the ALT input
    public static final FunctionId F_SECONDARY_ALT = new FunctionId(GROUP_ACTIVATION, "Secondary Alt");

    public static final FunctionId F_PRIMARY_SELECTOR = new FunctionId(GROUP_ACTIVATION, "Primary Sel.");
    public static final FunctionId F_SECONDARY_SELECTOR = new FunctionId(GROUP_ACTIVATION, "Secondary Sel.");
    public static final FunctionId F_PRIMARY_SELECTOR_KEYS = new FunctionId(GROUP_ACTIVATION, "Primary Sel. Keys");
    public static final FunctionId F_SECONDARY_SELECTOR_KEYS = new FunctionId(GROUP_ACTIVATION, "Secondary Sel. Keys");

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;
    private BackgroundRetrieverState retriever;

    private ActivationHandler activationHandler = new ActivationHandler();

    private SessionObserver sessionObserver = new SessionObserver();

    private TimeState time;

    private PromptObserver promptObserver = new PromptObserver();

    private Node cursor;
    private Geometry cursorGeom;
    private int size = 24;
    private ColorRGBA cursorColor = new ColorRGBA(1, 1, 1, 1);

    private Label cursorText;
    private String lastAction;

    private VersionedReference<Vec3d> cameraPosRef;
    private VersionedReference<Quatd> cameraFacingRef;

    private WatchedEntity mainHand;
    private Holding mainHolding;
    private ManipulatorType mainManipulator;
    private WatchedEntity mainItem;
    private ObjectFocus mainFocus;

    private FocusView focusView;
    private String focusText;
    private String focusAnnotation;
    private Label focusLabel;
    private float labelScale = 1.5f;

    private Geometry unitCube;
    private CellArray focusCells = new CellArray(1, 1, 1);
    private CellArray focusLights = new CellArray(1, 1, 1);


    private Map<EntityId,Spatial> spatialCache = new HashMap<>();

    public ActivationInputState() {
    }

    public void setDefaultAction( String action ) {
        // Repeated identical actions are skipped. A null action detaches the label, and a non-null
        // action reattaches it.
        if( Objects.equals(action, lastAction) ) {
            return;
        }
        lastAction = action;

        log.info("--------setDefaultAction(" + action + ")");

        if( action == null ) {
            cursorText.setText("");
            cursorText.removeFromParent();
            return;
        }

        if( cursorText.getParent() == null ) {
            cursor.attachChild(cursorText);
        }
        cursorText.setText(action);

        // Recompute our preferred size and update the position of the label to
        // account for that.
        Vector3f pref = cursorText.getPreferredSize();
        // The label is shifted left by half its width so the text stays centered under the cursor.
        cursorText.setLocalTranslation(-pref.x * 0.5f, 0, 0);
    }

    protected Node getGuiNode() {
         return ((SimpleApplication)getApplication()).getGuiNode();
    }

    @Override
    protected void initialize( Application app ) {
        int timeIndex = 0;
        long start, end;
        start = System.nanoTime();

        this.ed = getState(ConnectionState.class, true).getEntityData();
        this.time = getState(TimeState.class, true);
        this.retriever = getState(BackgroundRetrieverState.class, true);

        this.cameraPosRef = getState(AvatarState.class, true).createEyePositionReference();
        this.cameraFacingRef = getState(AvatarState.class, true).createCameraOrientationReference();

        this.focusView = new FocusView(app.getCamera());

        end = System.nanoTime();
        log.info("init[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        focusView.setLocalScale(0.018f);

        this.focusLabel = new Label("(0) Unknown", new ElementId("focus.label"));
        focusLabel.setColor(ColorRGBA.White);
        focusLabel.setShadowColor(ColorRGBA.Black);
        focusLabel.setLocalScale(labelScale);

        GameSessionState gsState = getState(GameSessionState.class, true);

        end = System.nanoTime();
        log.info("init[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();
        gsState.addGameSessionListener(sessionObserver);
        this.session = gsState.getGameSession();
        this.avatarId = session.getAvatar();

        GuiGlobals globals = GuiGlobals.getInstance();
        InputMapper inputMapper = globals.getInputMapper();
        inputMapper.map(F_PRIMARY, Button.MOUSE_BUTTON1);
        inputMapper.map(F_PRIMARY_ALT, Button.MOUSE_BUTTON2);

        // Ctrl+left click is mapped to SECONDARY as well. Both control keys are mapped separately,
        // so either one works.
        inputMapper.map(F_SECONDARY, Button.MOUSE_BUTTON1, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY, Button.MOUSE_BUTTON1, KeyInput.KEY_RCONTROL);

        // Just holding both corresponds to secondary alt?
        inputMapper.map(F_SECONDARY_ALT, Button.MOUSE_BUTTON2, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY_ALT, Button.MOUSE_BUTTON2, KeyInput.KEY_RCONTROL);

        inputMapper.map(F_PRIMARY_SELECTOR, Axis.MOUSE_WHEEL);
        inputMapper.map(F_PRIMARY_SELECTOR_KEYS, KeyInput.KEY_PERIOD);
        // Comma maps to the Negative state, so changePrimary receives -1 for comma and +1 for
        // period.
        inputMapper.map(F_PRIMARY_SELECTOR_KEYS, InputState.Negative, KeyInput.KEY_COMMA);

        inputMapper.map(F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_RCONTROL);

        end = System.nanoTime();
        log.info("init[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        // The quad is 4/3 of size, so 24 gives a 32 pixel quad. It is then scaled by the screen
        // height relative to 900.
        float quadSize = size * 4.0f / 3.0f;
        Quad quad = new Quad(quadSize, quadSize);

        Texture texture = globals.loadTexture("Interface/glass-orb-dark-48.png", false, false);
        end = System.nanoTime();
        log.info("init[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        this.cursorGeom = new Geometry("cursor", quad);

        Material mat = globals.createMaterial(texture, false).getMaterial();
        mat.setColor("Color", cursorColor);
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        cursorGeom.setMaterial(mat);

        end = System.nanoTime();
        log.info("init[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        cursor = new Node("cursor");
        // center() is called while the geometry is still the only content, so the quad sits
        // centered on the cursor node's origin.
        cursorGeom.center();
        cursor.attachChild(cursorGeom);

        // TODO: use a per-enable thing where we update this when the viewport
        // changes.
        float scale = app.getCamera().getHeight() / 900.0f;
        cursor.setLocalScale(scale);

        // Pick some new properties for the text label so it doesn't get lost
        this.cursorText = new Label("", new ElementId("action.label"));

        end = System.nanoTime();
        log.info("init[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        this.unitCube = new Geometry("unitCube", new Box(0.5f, 0.5f, 0.5f));
        mat = globals.createMaterial(new ColorRGBA(0, 0, 0, 0.5f), false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Front faces are culled, so only the back faces of the translucent box draw. This shows a
        // shaded shell behind the block.
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Front);
        unitCube.setMaterial(mat);
        unitCube.setQueueBucket(RenderQueue.Bucket.Transparent);
        unitCube.move(0.5f, 0.5f, 0.5f);

        end = System.nanoTime();
        log.info("init[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();
    }

    @Override
    protected void cleanup( Application app ) {
        GameSessionState gsState = getState(GameSessionState.class, false);
        if( gsState != null ) {
            gsState.removeGameSessionListener(sessionObserver);
        }
    }

    @Override
    protected void onEnable() {
        int timeIndex = 0;
        long start, end;
        start = System.nanoTime();

        getState(UserPromptState.class).addPromptListener(promptObserver);

        resetCursorPosition();
        getGuiNode().attachChild(cursor);
        focusView.updateCamera();

        end = System.nanoTime();
        log.info("enable[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();
        ((SimpleApplication)getApplication()).getRootNode().attachChild(focusView);
        getState(GuiState.class).getGuiRoot().attachChild(focusLabel);

        end = System.nanoTime();
        log.info("enable[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        log.info("cursor size:" + cursor.getWorldBound() + "  cursor scale:" + cursor.getWorldScale());

        mainHand = ed.watchEntity(avatarId, Holding.class);

        end = System.nanoTime();
        log.info("enable[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        // For now we bounce it to the update() thread, but we definitely don't
        // need to do this if we reset it... which could be harmful.
        // It would be better to keep the disabled mainManipulator around and track
        // the last know holding state.  If it is the same then re-enable the
        // manipulator.
        getApplication().enqueue(()->{
            // This is deferred to the update thread, and it runs after the watch created just
            // above exists. update() also reads mainHand, so onEnable must run before the first
            // update.
            setMainManipulator(mainHand.get(Holding.class));
        });

        end = System.nanoTime();
        log.info("enable[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        updateFocusLabel();

        end = System.nanoTime();
        log.info("enable[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        // Delegates and listeners are added here and removed in onDisable, with the same method
        // names. Keep the two lists in step, or handlers will be registered twice or leak.
        inputMapper.activateGroup(GROUP_ACTIVATION);
        inputMapper.addDelegate(F_PRIMARY, activationHandler, "setPrimary", true);
        inputMapper.addDelegate(F_PRIMARY_ALT, activationHandler, "setPrimaryAlt", true);
        inputMapper.addDelegate(F_SECONDARY, activationHandler, "setSecondary", true);
        inputMapper.addDelegate(F_SECONDARY_ALT, activationHandler, "setSecondaryAlt", true);
        inputMapper.addDelegate(F_PRIMARY_SELECTOR_KEYS, activationHandler, "changePrimary", true);
        inputMapper.addAnalogListener(activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR);

        end = System.nanoTime();
        log.info("enable[" + timeIndex++ + "] took:" + ((end - start) / 1000000.0) + " ms");

        start = System.nanoTime();
    }

    @Override
    public void update( float tpf ) {
        // A view change and update(tpf) are exclusive: on a frame where the camera moved, the
        // manipulator receives viewChanged but not update.
        if( mainHand.applyChanges() ) {
            // Something has changed
            setMainManipulator(mainHand.get(Holding.class));
        }

        if( mainItem != null ) {
            if( mainItem.applyChanges() ) {
                setMainFocus(mainItem.get(ObjectFocus.class));
            }
        }

        boolean viewChanged = false;
        if( cameraFacingRef.update() ) {
            viewChanged = true;
        }
        if( cameraPosRef.update() ) {
            viewChanged = true;
        }
        if( viewChanged ) {
            if( mainManipulator != null ) {
                mainManipulator.viewChanged(cameraPosRef.get(), cameraFacingRef.get());
            }
        } else if( mainManipulator != null ) {
            mainManipulator.update(tpf);
        }
    }

    @Override
    protected void onDisable() {

        getState(UserPromptState.class).removePromptListener(promptObserver);
        // onEnable watches the hand again
        mainHand.release();

        cursor.removeFromParent();
        focusView.removeFromParent();
        focusLabel.removeFromParent();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(GROUP_ACTIVATION);

        inputMapper.removeDelegate(F_PRIMARY, activationHandler, "setPrimary");
        inputMapper.removeDelegate(F_PRIMARY_ALT, activationHandler, "setPrimaryAlt");
        inputMapper.removeDelegate(F_SECONDARY, activationHandler, "setSecondary");
        inputMapper.removeDelegate(F_SECONDARY_ALT, activationHandler, "setSecondaryAlt");
        inputMapper.removeDelegate(F_PRIMARY_SELECTOR_KEYS, activationHandler, "changePrimary");
        inputMapper.removeAnalogListener(activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR);
    }

    protected EntityId getMainHoldingTarget() {
        return mainHolding == null ? null : mainHolding.getTarget();
    }

    protected void setMainManipulator( Holding holding ) {
        // A holding equal to the current one is ignored once a manipulator exists. This guard
        // prevents the update path and the enqueued onEnable path from rebuilding the manipulator
        // twice, while an empty hand at the start still gets its hand manipulator.
        if( mainManipulator != null && Objects.equals(mainHolding, holding) ) {
            return;
        }

        if( holding != null ) {
            log.info("setMainManipulator(" + holding.toString(ed) + ")");
        }

        // Because this is specific to the manipulator it might have to do
        // some cleanup.
        if( mainManipulator != null ) {
            // The old manipulator's target is cleared and its item watch released before mainItem
            // is replaced, so it does not keep its watch.
            mainManipulator.setTarget(null);
            // Unwatch the main item
            mainItem.release();
            setDefaultAction(null);
        }

        this.mainHolding = holding;

        // Reset this whenever the manipulator changes
        setFocusAnnotation(null);

        EntityId target;
        String type;
        // blockTool stays null unless the type is a digger or block tool. This clears the tool in
        // BlockTypeSelectionState for every other type.
        EntityId blockTool = null; // Ugh, state depends on whether there is a tool
        if( mainHolding == null ) {
            // With nothing held, the avatar itself is both the target and the source of the
            // ObjectFocus.
            target = avatarId;
            type = "Hand";
        } else {
            target = holding.getTarget();
            type = holding.getManipulatorTypeName(ed);
        }

        // This is all pretty arbitrarily hard-coded for now.
        if( "OriginalDigger".equals(type) ) {
            log.info("OriginalDigger");
            mainManipulator = new OriginalDiggerManipulator(getState(GameSessionState.class).getWorld(),
                                            getState(WorldMarkerState.class),
                                            session,
                                            getState(AvatarState.class)) {
                                                @Override
                                                public void change( int delta ) {
                                                    // KLUDGE just for debugging
                                                    ActivationInputState.this.getState(BlockTypeSelectionState.class).adjustRotation(delta); 
                                                    super.change(delta);
                                                }
                                            };
            blockTool = target;
        } else if( "Creator".equals(type) ) {
            log.info("Creator");
            mainManipulator = new CreatorManipulator(session,
                                            getState(AvatarState.class),
                                            getState(ModelViewState.class),
                                            (text)->setDefaultAction(text));
        } else if( "Block".equals(type) ) {
            log.info("Block");
            mainManipulator = new BlockManipulator( getState(GameSessionState.class),
                                                    getState(AvatarState.class),
                                                    getState(ModelViewState.class),
                                            (text)->setDefaultAction(text));
            blockTool = target;
        } else if( "Hand".equals(type) ) {
            log.info("Hand");
            mainManipulator = new HandManipulator(session,
                                            getState(AvatarState.class),
                                            getState(ModelViewState.class),
                                            (text)->setDefaultAction(text));
        } else if( "Swing".equals(type) ) {
            // This combines hand manipulation for locational info with
            // swing and hit detection
            log.info("Swing");
            HandManipulator hand = new HandManipulator(session,
                                            getState(AvatarState.class),
                                            getState(ModelViewState.class),
                                            (text)->setDefaultAction(text));
            mainManipulator = new SwingManipulator(getState(AvatarState.class), hand);
        } else {
            log.error("Current equipped object has no manipulator type:" + target);
            mainManipulator = new HandManipulator(session,
                                            getState(AvatarState.class),
                                            getState(ModelViewState.class),
                                            (text)->setDefaultAction(text));
        }
        getState(BlockTypeSelectionState.class).setTool(blockTool);
        // This watch is polled in update(). It is what drives focus changes for the held item.
        mainItem = ed.watchEntity(target, ObjectFocus.class);
        setMainFocus(mainItem.get(ObjectFocus.class), true);

        mainManipulator.setTarget(target);
    }

    public void setMainFocus( ObjectFocus focus ) {
        setMainFocus(focus, false);
    }

    protected void setMainFocus( ObjectFocus focus, boolean forceUpdate ) {

        // Skip all of the work below if nothing has changed
        if( !forceUpdate && Objects.equals(mainFocus, focus) ) {
            return;
        }

        log.info("Main focus:" + focus);

        this.mainFocus = focus;
        if( mainFocus == null ) {
            focusView.setFocus(null);
            setFocusText("");
            return;
        }
        if( focus.isEntity() ) {
            // Get the entities rendered model and put it there
            // for now
            EntityId id = focus.getEntityId();

            // Do we have a cache available?
            Spatial existing = spatialCache.get(id);
            if( existing != null ) {
                setFocusSpatial(id, existing);
            } else {
                // The spatial arrives later through a callback. If the focus has changed by then,
                // it is only cached, so the older entity is not shown. The spatial is cached per
                // entity id so a repeated focus is shown at once.
                getState(ModelViewState.class)
                    .createSpatial(id, spatial->{
                        // Make sure the focus is always visible
                        spatial.setCullHint(Spatial.CullHint.Never);
                        if( Objects.equals(mainFocus, focus) ) {
                            setFocusSpatial(id, spatial);
                        }
                        spatialCache.put(id, spatial);
                    });
            }

        } else if( focus.isBlockType() ) {

            // All side bits (ALL_SIDES) are set so that every face of the single block is generated.
            // Negative ids are clamped to 0 for the cell value.
            int val = MaskUtils.setSideMask(Math.max(0, (int)focus.getId()), MaskUtils.ALL_SIDES);
            focusCells.setCell(0, 0, 0, val);
            // The single cell is given full direct sun so the preview block renders lit regardless
            // of where it is in the world.
            focusLights.setCell(0, 0, 0, LightUtils.DIRECT_SUN);

            // Make a block focus
            GeometryFactory geomFactory = getState(GameSessionState.class, true).getGeometryFactory();
            Node indicator = new Node("indicator");
            Node blocks = geomFactory.generateBlocks(indicator, focusCells, focusLights, false);
            // The unitCube is shared, so attaching it to the new blocks node detaches it from the
            // previous indicator. It is moved by (0.5, 0.5, 0.5) to cover the cell spanning 0 to
            // 1.
            blocks.attachChild(unitCube);
            focusView.setFocus(blocks);

            BlockType bt = BlockTypeIndex.get((int)focus.getId());
            if( bt != null ) {
                setFocusText(String.valueOf(bt.getName()));
            } else {
                setFocusText("Unknown");
            }
        } else if( focus.isString() ) {
            focusView.setFocus(null);
            setFocusText(focus.getString(ed));
        } else {
            focusView.setFocus(null);
            setFocusText("");
            // The view and text are cleared before the throw, so an unknown focus type leaves the
            // display empty. mainFocus still holds the unknown focus.
            throw new UnsupportedOperationException("Uknonwn focus type:" + focus);
        }
        updateFocusLabel();
    }

    protected void setFocusText( String focusText ) {
        log.info("setFocusText(" + focusText + ")");
        if( Objects.equals(focusText, this.focusText) ) {
            return;
        }
        this.focusText = focusText;
        updateFocusText();
    }

    protected void setFocusAnnotation( String focusAnnotation ) {
        log.info("setFocusAnnotation(" + focusAnnotation + ")");
        if( Objects.equals(focusAnnotation, this.focusAnnotation) ) {
            return;
        }
        this.focusAnnotation = focusAnnotation;
        updateFocusText();
    }

    protected void updateFocusText() {
        if( focusLabel != null ) {
            if( focusAnnotation != null ) {
                // A non-null annotation is appended in parentheses, for example "Stone (3)".
                focusLabel.setText(focusText + " (" + focusAnnotation + ")");
            } else {
                focusLabel.setText(focusText);
            }
        }
    }

    protected String getObjectName( EntityId entityId, String defaultValue ) {
        ObjectName on = ed.getComponent(entityId, ObjectName.class);
        if( on != null ) {
            return on.getName(ed);
        }

        Name name = ed.getComponent(entityId, Name.class);
        if( name != null ) {
            return name.getName();
        }

        return defaultValue;
    }

    protected void setFocusSpatial( EntityId entityId, Spatial spatial ) {
        focusView.setFocus(spatial);
        String name = spatial.getUserData("objectName");
        if( name != null ) {
            setFocusText(name);
        } else {
            // Need to query off of the main thread
            retriever.query(this, ()->getObjectName(entityId, "Unknown"), (text)->{
                 setFocusText(text);
                 spatial.setUserData("objectName", text);
            });
        }
        updateFocusLabel();
    }

    protected void updateFocusLabel() {
        // Center the label horizontally near the bottom of the screen
        Vector3f pref = focusLabel.getPreferredSize().mult(labelScale);
        Vector2f size = getState(PerspectiveGuiState.class).getGuiSize();
        focusLabel.setLocalTranslation(size.x * 0.5f - pref.x * 0.5f,
                                       5 + pref.y, 0);
    }

    protected void resetCursorPosition() {
        int width = getApplication().getCamera().getWidth();
        int height = getApplication().getCamera().getHeight();

        // Set it to the center of the screen
        cursor.setLocalTranslation(width * 0.5f, height * 0.5f, 0);
    }

    private class SessionObserver extends DefaultGameSessionListener {
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
        }
    }

    private class PromptObserver implements PromptListener {

        @Override
        public boolean showPrompt( EntityId entityId, PromptType type, String promptText ) {
            log.info("showPrompt(" + entityId + ", " + type + ")");

            switch( type ) {
                case Message:
                    // Most likely from a component on the mainHand item changing
                    // so let's see if we can handle it.
                    log.info("entityId:" + entityId + "  holding:" + getMainHoldingTarget());
                    // Only messages aimed at the currently held item are consumed. Returning false
                    // lets other listeners handle the message.
                    if( promptText != null && Objects.equals(entityId, getMainHoldingTarget()) ) {
                        log.info("promptText:" + promptText);
                        // Check for important special ones
                        if( promptText.startsWith("focusAnnotation:") ) {
                            setFocusAnnotation(promptText.substring("focusAnnotation:".length()));
                            return true;
                        }
                    }
                    return false;
                case Flyover:
                    // Should check that it doesn't contain newlines... log an
                    // error if it does.
                    setDefaultAction(promptText);
                    return true;
            }
            return false;
        }

        @Override
        public boolean showOptions( EntityId target, List<Option<EntityId>> options,
                                    Option<EntityId> closeOption ) {
            // We don't handle this so return false
            return false;
        }
    }


    public class ActivationHandler implements AnalogFunctionListener {

        private InputState previousPrimary;

        public void setPrimary( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }

            boolean pressed = state == InputState.Positive;
            mainManipulator.activate(pressed);
        }

        public void setPrimaryAlt( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }

            boolean pressed = state == InputState.Positive;
            mainManipulator.altActivate(pressed);
        }

        public void setSecondary( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }

            boolean pressed = state == InputState.Positive;

            // For now we'll just send a message to the server with this setting
            session.executeCommand("activateSecondary", avatarId, pressed);
        }

        public void setSecondaryAlt( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }

            boolean pressed = state == InputState.Positive;

            // For now we'll just send a message to the server with this setting
            session.executeCommand("activateSecondaryAlt", avatarId, pressed);
        }

        public void changePrimary( InputState state ) {
            if( mainManipulator == null ) {
                return;
            }

            log.info("changePrimary(" + state + ")");

            // The same state repeated is ignored, so each key press and release produces one
            // change() call.
            if( state != previousPrimary ) {
                previousPrimary = state;

                // This is currently just for debugging the new rotation stuff
                // but will eventually need to be set by a scroll wheel
                mainManipulator.change(state.asNumber());
            }
        }

        public void valueActive( FunctionId func, double value, double tpf ) {
            if( mainManipulator == null ) {
                return;
            }

            if( func == F_PRIMARY_SELECTOR ) {
                // The wheel value is truncated to an int, so values between -1 and 1 produce
                // change(0). SECONDARY_SELECTOR is listened for but not acted on here.
                mainManipulator.change((int)value);
            }
        }
    }

    private class FocusView extends Node {

        private Camera cam;
        private Vector3f offset = new Vector3f();
        private float project = 0.25f;
        private float yOffset = 0f;
        private float effectiveHeight = 60; // The height we trying to get effectively
        private Spatial focus;
        private double baseRadius = Math.sqrt(0.75);
        private Geometry test;

        public FocusView( Camera cam ) {
            super("focus");
            this.cam = cam;

            // Get the scale factor right
            updateCamera();
        }

        protected double getRadius( BoundingVolume bounds ) {
            if( bounds instanceof BoundingSphere ) {
                float radius = ((BoundingSphere)bounds).getRadius();
                // A sphere radius is treated like a cube half-extent, giving r * sqrt(3) rather
                // than r, so spheres and boxes are normalized by the same diagonal rule.
                return Math.sqrt(radius*radius+radius*radius+radius*radius);
            } else if( bounds instanceof BoundingBox ) {
                Vector3f extent = ((BoundingBox)bounds).getExtent(null);
                return Math.sqrt(extent.x * extent.x + extent.y * extent.y + extent.z * extent.z); 
            } else {
                // Bounds of any other type, or null bounds, fall back to the unit cube diagonal,
                // which gives a scale of 1.
                return baseRadius;
            }
        }

        public void setFocus( Spatial focus ) {
            // For now we don't transition... we just swap
            if( this.focus == focus ) {
                return;
            }

            if( this.focus != null ) {
                this.focus.removeFromParent();
            }
            this.focus = focus;

            if( this.focus != null ) {

                focus.removeFromParent();

                // Make sure we aren't currently scaled or centered
                focus.setLocalScale(1);
                BoundingVolume bounds = focus.getWorldBound();

                // Scale the focus so that its radius matches the diagonal
                // radius of a unit cube, sqrt(0.75)
                double radius = getRadius(bounds);

                // A zero-size bound makes the radius 0, and the scale becomes infinite.
                float scale = (float)(baseRadius / radius);
                focus.setLocalScale(scale);
                focus.center();
                attachChild(focus);
            }
        }

        public void updateCamera() {

            // Here we need to figure out what scale should be applied to our
            // focus.  We have a few options but the first one we're going to try
            // is to translate the entire node up/down the screen to keep the
            // focus at some constant percentage of the height rather than just
            // following the mouse.
            //
            // Calculate the height of a unit diagonal plane 0.25 in front of the camera
            // in world units.

            double fov = Math.toRadians(cam.getFov()) ;

            // Places the focus plane project (0.25) units ahead along the view axis; h is the
            // distance from the eye to the top edge of the frustum at that depth, since cos(fov/2)
            // = project / h. With a 45 degree fov, cos(22.5) is about 0.924, so h is about 0.271.
            double cos = Math.cos( fov * 0.5 );
            double h = project / cos;
            
            // Given that cos = a / h, then we know the "a" and we can find the
            // opposite side with the tangent which is tan = o / a  or, o = tan * a.
            // but... it's easier to just use the sin because it is sin = o / h;
            // or, o = sin * h
            double y = Math.sin(fov  * 0.5) * h;

            // Now we want our plane to also be at a fixed pixel height.  We therefore 
            // need to compute the [y]-size from the amount of pixels the user wants and
            // figure out how much our camera plane needs to be scaled to reach that pixel
            // size.
            double halfScreen = cam.getHeight() * 0.5;
            // Ratio of the desired pixel height (effectiveHeight) to half the screen height. At
            // 900 pixels tall, halfScreen is 450, so the ratio is 60 / 450, about 0.133.
            double ratio = effectiveHeight / halfScreen;
            
            // Because we're always going to squash the screen size to look better (in a hand-wavy
            // way), we need to adjust the ratio for small windows so they don't get too small.
            if( halfScreen < 450 ) {
                // Windows shorter than 900 pixels have the ratio scaled down again, in proportion
                // to halfScreen / 450. For example, at 600 pixels tall, halfScreen is 300 and the
                // ratio becomes (60 / 300) * (300 / 450), about 0.133. The focus then keeps
                // roughly the same fraction of the screen instead of growing toward 60 pixels out
                // of a small window.
                ratio *= halfScreen / 450.0;
            }
            
            double height = y * ratio;
            // Moves the node down from the top of the frustum by y, then back up by its own
            // height. The focus therefore sits one height below the top edge of the view, and
            // updateLogicalState applies this along cam.getUp().
            this.yOffset = (float)(-y + height);
                               
            // The node scale equals the world height it must fill, which works because setFocus
            // normalizes every focus to a radius of sqrt(0.75), the unit cube diagonal. The 0.018
            // scale set in initialize is overwritten here, since the constructor and onEnable both
            // call updateCamera.
            float scale = (float)height;
                      
            // Now we just scale to fit which plays better with our diagonal + translate
            setLocalScale(scale);
        }

        @Override
        public void updateLogicalState( float tpf ) {
            super.updateLogicalState(tpf);

            // The node is repositioned every frame from the camera, so it stays glued to the view.
            // The offset vector is reused to avoid allocating a new one each frame.
            this.offset.set(cam.getLocation());
            this.offset.addLocal(cam.getDirection().mult(project));
            this.offset.addLocal(cam.getUp().mult(yOffset));
            this.setLocalTranslation(offset);
        }
    }
}
