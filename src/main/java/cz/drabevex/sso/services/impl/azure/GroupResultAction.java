/*
 * Callback invoked with a single Graph group, returning nothing.
 */
package cz.drabevex.sso.services.impl.azure;

import com.microsoft.graph.models.Group;

public interface GroupResultAction {
	void invoke(Group group);
}
