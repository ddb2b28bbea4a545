package zenratia.net;

/**
 *  Look-ups of game data that is not in the entities: the texts of
 *  string ids and named data queries answered by the server.
 */
public interface DataSession {

    /**
     *  Returns the text of the specified string id or null if there is none.
     *  May wait for the server, so it is not called on the render thread.
     */
    public String getText( int id );

    /**
     *  Sends the request to the server and passes the answer to the
     *  request's callback on a background thread.
     */
    public void requestData( DataRequest request );
}
