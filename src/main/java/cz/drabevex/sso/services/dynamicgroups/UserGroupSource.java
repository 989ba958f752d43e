/*
 * Lists the directory group entries of one connector. readGroups records non-fatal problems in
 * messages and may throw InvalidParamException, which the refresh logs before skipping the source.
 */
package cz.drabevex.sso.services.dynamicgroups;

import cz.drabevex.apacheds.LDAPObject;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.sso.ex.InvalidParamException;
import cz.drabevex.sso.services.DirectoryConnector;

import java.util.List;

public interface UserGroupSource {
    List<LDAPObject> readGroups(Messages messages) throws InvalidParamException;
    DirectoryConnector getConnector();
}
