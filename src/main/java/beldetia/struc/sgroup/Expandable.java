package beldetia.struc.sgroup;

/**
 * An S-group that can be shown contracted or expanded.
 */
public interface Expandable {
    /**
     * Tells whether the S-group is expanded.
     * @return true if expanded
     */
    boolean isExpanded();
}
