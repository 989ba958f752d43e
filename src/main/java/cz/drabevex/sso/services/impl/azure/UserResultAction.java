/*
 * Callback invoked with a single Graph user, returning nothing.
 */
package cz.drabevex.sso.services.impl.azure;

import com.microsoft.graph.models.User;

public interface UserResultAction {

	void invoke(User user);

}
