package zenratia.world;

/**
 *  Something that knows the current game time of a world.
 */
public interface WorldTimeSource {

    /**
     *  Returns the game seconds since the start of the world's calendar.
     */
    public double getTotalGameSeconds();

    /**
     *  Returns the game minutes since the start of the world's calendar.
     */
    public double getTotalGameMinutes();
}
