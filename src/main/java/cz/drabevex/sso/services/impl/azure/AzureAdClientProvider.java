/*
 * Supplies Microsoft Graph clients that sign in as the application with a tenant, client id and
 * client secret. provide builds a new credential, auth provider and client on every call.
 * reauthenticate probes an existing client with a one-user query and returns a fresh client if the
 * probe throws ClientException. close attempts to revoke sign-in sessions and swallows
 * ClientException.
 */
package cz.drabevex.sso.services.impl.azure;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.requests.GraphServiceClient;

import cz.drabevex.sso.pool.ConnectionException;
import cz.drabevex.sso.pool.ConnectionProvider;

import okhttp3.Request;

/**
 * Azure AD client provider.
 */
public class AzureAdClientProvider implements ConnectionProvider<GraphServiceClient<Request>> {

	/**
	 * Stored as given and read on every provide call, so every client built here uses the same app
	 * credentials.
	 */
	protected final String tenantId;
	protected final String clientId;
	protected final String clientSecret;

	public AzureAdClientProvider(String tenantId, String clientId, String clientSecret) {
		this.tenantId = tenantId;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	@Override
	public GraphServiceClient<Request> provide() throws ConnectionException {
		// A new credential is built each time; nothing is cached between clients.
		final ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder().clientId(clientId).clientSecret(clientSecret).tenantId(tenantId).build();

		final TokenCredentialAuthProvider tokenCredentialAuthProvider = new TokenCredentialAuthProvider(clientSecretCredential);

		final GraphServiceClient<Request> client = GraphServiceClient.builder().authenticationProvider(tokenCredentialAuthProvider).buildClient();
		return client;
	}

	@Override
	public boolean isAlive(GraphServiceClient<Request> connection) {
		return true;
	}

	@Override
	public GraphServiceClient<Request> reauthenticate(GraphServiceClient<Request> connection) throws ConnectionException {
		try {
			// Requesting at most one user is a cheap call that exercises the token; if it
			// succeeds, the same client is returned.
			connection.users().buildRequest().top(1).get();
			return connection;
		} catch (ClientException e) {
			// On a ClientException from the probe, the caller gets a different, newly built client
			// instance.
			return provide();
		}
	}

	@Override
	public void close(GraphServiceClient<Request> connection) {
		// sign out from server; app-only clients have no signed-in user, so a failure here is ignored
		try {
			connection.me().revokeSignInSessions().buildRequest().post();
		} catch (ClientException e) {
			// nothing to revoke; the connection is dropped anyway
		}
	}

}
