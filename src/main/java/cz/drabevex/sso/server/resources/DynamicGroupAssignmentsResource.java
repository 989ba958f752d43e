/*
 * Serves a GET that returns the dynamic groups together with their current assignments as JSON.
 * The assignments from DynamicGroupService are sorted by user-group name, then both lists go into
 * the inherited result map under the keys dynamicGroups and groups before jsonResult renders the
 * response.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.sso.services.DynamicGroupAssignment;
import cz.drabevex.sso.services.DynamicGroupService;
import cz.drabevex.sso.services.KeyShieldServiceLocator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public class DynamicGroupAssignmentsResource extends APIResource {
    private final DynamicGroupService dgs = KeyShieldServiceLocator.getInstance().getDynamicGroupService();
    
    /**
     * Orders assignments by the natural String order of their user group's name, so the order is
     * case-sensitive.
     */
    private static final Comparator<DynamicGroupAssignment> cmp = new Comparator<DynamicGroupAssignment>() {

        @Override
        public int compare(DynamicGroupAssignment o1, DynamicGroupAssignment o2) {
            return o1.getUserGroup().getName().compareTo(o2.getUserGroup().getName());
        }
        
    };
    
    @Get
    public Representation groups() {
        List<DynamicGroupAssignment> assignments = dgs.assignments();
        Collections.sort(assignments, cmp);
        
        result.put("dynamicGroups", dgs.groups());
        result.put("groups", assignments);
        return jsonResult();
    }
}
