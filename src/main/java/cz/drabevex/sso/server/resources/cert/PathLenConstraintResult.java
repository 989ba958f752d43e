/*
 * Holds a path length constraint together with a string naming its source; the constructor sets
 * both, and the getters read them.
 */
package cz.drabevex.sso.server.resources.cert;

public class PathLenConstraintResult {
    int pathLenConstraint;
    String source;

    public PathLenConstraintResult(int pathLenConstraint, String source) {
        this.pathLenConstraint = pathLenConstraint;
        this.source = source;
    }

    public int getPathLenConstraint() {
        return pathLenConstraint;
    }

    public String getSource() {
        return source;
    }
}
