/*
 * Unit of work run against a Graph client for one user id, returning a result or throwing
 * DirectoryException.
 */
package cz.drabevex.sso.services.impl.azure;

import com.microsoft.graph.requests.GraphServiceClient;

import cz.drabevex.sso.ex.DirectoryException;

import okhttp3.Request;

public interface UserRequestAction<T> {
	T invoke(GraphServiceClient<Request> client, String userId) throws DirectoryException;

}
