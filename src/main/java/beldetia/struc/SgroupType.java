package beldetia.struc;

/**
 * The S-group types, each with the type code that {@link Sgroup#getType()} returns.
 */
public enum SgroupType {
    /** Superatom (abbreviated group). */
    SUPERATOM(0),
    /** Multiple group. */
    MULTIPLE(1),
    /** Structural repeating unit. */
    SRU(2),
    /** Monomer. */
    MONOMER(3),
    /** Mer. */
    MER(4),
    /** Copolymer. */
    COPOLYMER(5),
    /** Crosslink. */
    CROSSLINK(6),
    /** Modification. */
    MODIFICATION(7),
    /** Mixture. */
    MIXTURE(8),
    /** Formulation. */
    FORMULATION(9),
    /** Data group. */
    DATA(10),
    /** Any polymer. */
    ANY_POLYMER(11),
    /** Generic group. */
    GENERIC(12),
    /** Component. */
    COMPONENT(13),
    /** Multicenter group. */
    MULTICENTER(14),
    /** Graft. */
    GRAFT(15);

    /** The type code. */
    final int code;

    /**
     * Codes are stored apart from the ordinal, so reordering or inserting constants does not
     * change what getType returns.
     */
    SgroupType(int code) {
        this.code = code;
    }
}
