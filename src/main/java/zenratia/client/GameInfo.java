package zenratia.client;

import com.simsilica.es.EntityId;

import java.io.File;

/**
 *  What is needed to continue a game later: the world folder, the
 *  user and the user's entity, and the host of a network game (null
 *  for a single player game).
 */
public class GameInfo {

    public final File worldDir;
    public final String userId;
    public final EntityId userEntity;
    /**
     * Null for a single player game. The constructor stores every value as given, without checks.
     */
    public final String host;

    public GameInfo( File worldDir, String userId, EntityId userEntity, String host ) {
        this.worldDir = worldDir;
        this.userId = userId;
        this.userEntity = userEntity;
        this.host = host;
    }

    @Override
    public String toString() {
        return "GameInfo[worldDir=" + worldDir + ", userId=" + userId
                + ", userEntity=" + userEntity + ", host=" + host + "]";
    }
}
