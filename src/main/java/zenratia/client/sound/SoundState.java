/*
 * Keeps a name-to-path registry and a name-to-Sound cache. getSound turns a registered name into a
 * buffered, non-positional AudioNode on first use and records its kind. play and playEffect set
 * each sound's fade factor and rate, and update advances every cached fade by rate times tpf and
 * reapplies the volume. The volume is the kind's percent setting times the fade, or zero when
 * muted. A fade out that reaches zero, or stopAll with no fade time, ends in stop. Node play and
 * stop calls are skipped while no audio renderer is available.
 */
package zenratia.client.sound;

import com.jme3.app.Application;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.audio.AudioContext;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;

import java.util.HashMap;
import java.util.Map;

import zenratia.client.ZenratiaConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Plays the game's music, ambient sounds and effects by name.  Sounds are
 *  registered with an asset path and loaded on first use.  The volume of
 *  each kind and the mute switch come from the startup settings and are
 *  followed while playing.  Fade times are in seconds.  Sounds can be
 *  played as soon as the state is attached, before it is initialized.
 */
public class SoundState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundState.class);

    public static final String SETTING_MUTED = "SoundState.muted";

    /**
     * Each kind names its volume setting and gives the percent used when that setting is absent.
     */
    protected enum Kind {
        Music("SoundState.musicVolume", 50),
        Ambient("SoundState.ambientVolume", 75),
        Effect("SoundState.effectsVolume", 75);

        private final String setting;
        private final double defaultVolume;

        Kind( String setting, double defaultVolume ) {
            this.setting = setting;
            this.defaultVolume = defaultVolume;
        }
    }

    /**
     * A later registerSound with the same name replaces the path, but a sound that is already
     * cached keeps its loaded node.
     */
    private final Map<String, String> paths = new HashMap<>();
    /**
     * Entries are never removed, so update and cleanup visit every sound used since the state was
     * attached.
     */
    private final Map<String, Sound> sounds = new HashMap<>();
    /**
     * Set in stateAttached; getSound needs it for the asset manager, so the state must be attached
     * before anything plays.
     */
    private Application app;

    public SoundState() {
    }

    public void registerSound( String name, String assetPath ) {
        paths.put(name, assetPath);
    }

    public AudioNode playMusic( String name, int fadeInSeconds ) {
        return play(name, Kind.Music, fadeInSeconds);
    }

    public AudioNode playAmbient( String name, int fadeInSeconds ) {
        return play(name, Kind.Ambient, fadeInSeconds);
    }

    public AudioNode playEffect( String name ) {
        Sound sound = getSound(name, Kind.Effect);
        sound.fade = 1;
        applyVolume(sound);
        if( isAudioAvailable() ) {
            // playInstance starts a separate copy, so repeated calls overlap instead of
            // restarting; the returned node is the shared one.
            sound.node.playInstance();
        }
        return sound.node;
    }

    /**
     *  True if the named music or ambient sound is playing and not
     *  fading out.
     */
    public boolean isPlaying( String name ) {
        Sound sound = sounds.get(name);
        return sound != null && !sound.stopping
                && sound.node.getStatus() == AudioSource.Status.Playing;
    }

    /**
     *  Fades out and stops everything that plays.
     */
    public void stopAll( int fadeOutSeconds ) {
        for( Sound sound : sounds.values() ) {
            // Only sounds that are playing are faded or stopped.
            if( sound.node.getStatus() != AudioSource.Status.Playing ) {
                continue;
            }
            if( fadeOutSeconds <= 0 ) {
                stop(sound);
            } else {
                sound.stopping = true;
                // The fade falls from its current value at this rate per second: at full volume
                // with 4 seconds it drops 0.25 a second, and update stops the sound after 4
                // seconds.
                sound.fadeRate = -1f / fadeOutSeconds;
            }
        }
    }

    protected AudioNode play( String name, Kind kind, int fadeInSeconds ) {
        Sound sound = getSound(name, kind);
        // Read before anything changes, so a sound that is already playing is neither restarted
        // nor cut to silence.
        boolean playing = sound.node.getStatus() == AudioSource.Status.Playing;
        sound.stopping = false;
        if( fadeInSeconds > 0 ) {
            if( !playing ) {
                // Only a silent start begins at zero; a playing sound that is halfway through a
                // fade out at 0.4 fades back up from 0.4.
                sound.fade = 0;
            }
            sound.fadeRate = 1f / fadeInSeconds;
        } else {
            sound.fade = 1;
            // A rate of 0 also cancels any fade out that is in progress.
            sound.fadeRate = 0;
        }
        applyVolume(sound);
        if( isAudioAvailable() && !playing ) {
            sound.node.play();
        }
        return sound.node;
    }

    protected Sound getSound( String name, Kind kind ) {
        Sound sound = sounds.get(name);
        if( sound == null ) {
            String path = paths.get(name);
            if( path == null ) {
                throw new IllegalArgumentException("Sound not registered:" + name);
            }
            // Buffer loads the whole file into memory instead of streaming it.
            AudioNode node = new AudioNode(app.getAssetManager(), path, AudioData.DataType.Buffer);
            node.setName(name);
            // Non-positional, so the volume does not depend on where the listener is.
            node.setPositional(false);
            sound = new Sound(node);
            sounds.put(name, sound);
        }
        // Overwritten on every lookup, so a name first played as music and later as ambient uses
        // the ambient setting from then on.
        sound.kind = kind;
        return sound;
    }

    protected void stop( Sound sound ) {
        // Clearing these flags stops update from calling stop again on later frames.
        sound.stopping = false;
        sound.fadeRate = 0;
        if( isAudioAvailable() ) {
            sound.node.stop();
        }
    }

    protected void applyVolume( Sound sound ) {
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        if( config.getStartupSetting(SETTING_MUTED, Boolean.FALSE) ) {
            sound.node.setVolume(0);
            return;
        }
        double volume = config.getStartupSettingDouble(sound.kind.setting, sound.kind.defaultVolume);
        // The setting is a percent: musicVolume 50 with a fade of 0.5 gives a node volume of 0.25.
        sound.node.setVolume((float)(volume / 100.0) * sound.fade);
    }

    /**
     *  True if there is an audio renderer to play with on this (the render)
     *  thread, the silent one included.
     */
    protected boolean isAudioAvailable() {
        return AudioContext.getAudioRenderer() != null;
    }

    @Override
    public void stateAttached( AppStateManager stateManager ) {
        super.stateAttached(stateManager);
        // Captured at attach rather than in initialize, so sounds can be created before the first
        // update.
        this.app = stateManager.getApplication();
    }

    @Override
    protected void initialize( Application app ) {
        log.info("audio available:" + isAudioAvailable());
    }

    @Override
    protected void cleanup( Application app ) {
        for( Sound sound : sounds.values() ) {
            // Stops every cached sound at once, with no fade, when the state is removed.
            stop(sound);
        }
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        for( Sound sound : sounds.values() ) {
            if( sound.fadeRate != 0 ) {
                // Clamped to 0..1: with a rate of 0.5 and tpf 0.1, a fade of 0.98 would become
                // 1.03, so it is held at 1 and the fade in ends.
                sound.fade = Math.max(0, Math.min(1, sound.fade + sound.fadeRate * tpf));
                if( sound.fade >= 1 ) {
                    sound.fadeRate = 0;
                } else if( sound.fade <= 0 && sound.stopping ) {
                    // Reaching zero stops the sound only during a fade out; a fade in that starts
                    // at zero keeps going.
                    stop(sound);
                }
            }
            // Follows the settings screen's volume and mute changes
            applyVolume(sound);
        }
    }

    protected static class Sound {
        private final AudioNode node;
        private Kind kind;
        private float fade = 1;
        private float fadeRate;
        private boolean stopping;

        public Sound( AudioNode node ) {
            this.node = node;
        }
    }
}
