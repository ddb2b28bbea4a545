package zenratia.client.view.object;

import com.simsilica.crig.CharacterRig;

/**
 *  Indicates that a model has an attached/associated
 *  CharacterRig.
 */
public interface RigModel extends Model {

    /**
     * Rig-backed models expose their rig; other models implement only Model.
     */
    public CharacterRig getCharacterRig();

}
