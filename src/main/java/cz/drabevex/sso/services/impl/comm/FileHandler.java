/*
 * Contract for loading an audio playlist and serving file requests on a connection.
 */
package cz.drabevex.sso.services.impl.comm;

public interface FileHandler {

	void loadPlayList(String audioFileList);

	void get(ConnectionHandler conn, String reqId, String fName);

}
