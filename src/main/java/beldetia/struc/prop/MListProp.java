package beldetia.struc.prop;

/**
 * Names the list property type that the exporters test for; it holds nothing and is not an
 * {@link beldetia.struc.MProp}.
 */
public class MListProp {
}
