/*
 * Implements jME's AudioRenderer with empty methods, so the application can run with a renderer
 * that needs no sound device. Each method returns immediately. The only value any method returns
 * is a playback time of zero.
 */
package zenratia.client.sound;

import com.jme3.audio.AudioData;
import com.jme3.audio.AudioParam;
import com.jme3.audio.AudioRenderer;
import com.jme3.audio.AudioSource;
import com.jme3.audio.Environment;
import com.jme3.audio.Filter;
import com.jme3.audio.Listener;
import com.jme3.audio.ListenerParam;

/**
 *  A silent audio renderer for running without a sound device: every
 *  call is accepted and nothing is played.
 */
public class NullAudioRenderer implements AudioRenderer {

    /**
     * Has no state, so one instance can stand in for the whole session.
     */
    public NullAudioRenderer() {
    }

    @Override
    public void setListener( Listener listener ) {
    }

    @Override
    public void setEnvironment( Environment env ) {
    }

    /**
     * Accepting the play calls without error lets code that plays sounds run unchanged.
     */
    @Override
    public void playSourceInstance( AudioSource src ) {
    }

    @Override
    public void playSource( AudioSource src ) {
    }

    @Override
    public void pauseSource( AudioSource src ) {
    }

    @Override
    public void stopSource( AudioSource src ) {
    }

    @Override
    public void updateSourceParam( AudioSource src, AudioParam param ) {
    }

    @Override
    public void updateListenerParam( Listener listener, ListenerParam param ) {
    }

    @Override
    public float getSourcePlaybackTime( AudioSource src ) {
        // Reports zero seconds played for any source, since nothing is ever played.
        return 0;
    }

    @Override
    public void deleteFilter( Filter filter ) {
    }

    @Override
    public void deleteAudioData( AudioData ad ) {
    }

    /**
     * There is no device to open, so initialize and cleanup do nothing and can be called in any
     * order.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void update( float tpf ) {
    }

    @Override
    public void pauseAll() {
    }

    @Override
    public void resumeAll() {
    }

    @Override
    public void cleanup() {
    }
}
