package beldetia.struc.prop;

/**
 * Names the hash table property type that the exporters test for; it holds nothing and is not an
 * {@link beldetia.struc.MProp}.
 */
public class MHashProp {
}
