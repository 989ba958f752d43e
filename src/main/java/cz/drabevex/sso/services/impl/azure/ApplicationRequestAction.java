/*
 * Unit of work run against a Graph client that returns a result or throws DirectoryException.
 */
package cz.drabevex.sso.services.impl.azure;

import com.microsoft.graph.requests.GraphServiceClient;

import cz.drabevex.sso.ex.DirectoryException;

import okhttp3.Request;

public interface ApplicationRequestAction<T> {
	T invoke(GraphServiceClient<Request> client) throws DirectoryException;

}
