/*
 * Builds the standard set of decorators for a character and wraps them in one CompositeDecorator,
 * which calls them in the order listed.
 */
package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterDecorators {

    static Logger log = LoggerFactory.getLogger(CharacterDecorators.class);
    
    public static CompositeDecorator standardDecorators( AssetManager assets, Function<CellArrayId, CellArray> cellStorage ) {
        ClothingDecorator clothing = new ClothingDecorator(assets, cellStorage);
        // Clothing and this skin decorator both read the "sc" part: one tints the base skin
        // texture, the other sets colors on "Skin" materials.
        ColorDecorator skin = new ColorDecorator("sc", "Skin");
        ColorDecorator hair = new ColorDecorator("hc", "Hair");
        VariationDecorator skinType = new VariationDecorator("sv", "skin");
        BodyEffectDecorator fxType = new BodyEffectDecorator("fx");
        
        return new CompositeDecorator(clothing, skin, hair, skinType, fxType);
    }
    
}
