package zenratia.client.view.object;

/**
 *  Observes the creation and 
 *  release of models from the ModelViewState.
 */
public interface ModelListener {

    // Note: there won't be updates here... but if additional
    // state is found to be necessary then we may need a modelUpdated()
    // method.  The thing is that right now components should be step
    // far enough back from modifying the Spatial directly.  Ie: through
    // the model.  If they need more then they should add it to the Model
    // interface.

    public void modelCreated( Model model );
    
    /**
     * Called when a model is released; the listener should let go of any state it holds for it.
     */
    public void modelReleased( Model model );

}
