/*
 * Holds the lookups and lists that reader code in this package fills while parsing and reads
 * afterwards. The fields are package-private and used directly. Atoms map to string ids and ids
 * map back to atoms, bond data sits in separate lists, and property keys and values accumulate in
 * two lists.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores parsed data temporarily.
 */
public class ParsedData {
    HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash = new HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>>();
    Map<MolAtom, String> atomIdHash = new HashMap<MolAtom, String>(); // molatom-to-atomid
    Map<String, MolAtom> idAtomHash = new HashMap<String, MolAtom>();
    Map<MolAtom, String> ligandOrderHash = new HashMap<MolAtom, String>(); // molatom-to-ligandorder
    Map<MolAtom, String[]> atomParityHash = new HashMap<MolAtom, String[]>();
    Map<String, Sgroup> atomSgroupRefHash = new HashMap<String, Sgroup>();
    Map<String, IntVector> bondListIdHash = new HashMap<String, IntVector>();
    Map<String, IntVector> correspondenceIdHash = new HashMap<String, IntVector>();
    List<String> bondAtomRefs1Array = new ArrayList<String>();
    List<String> bondAtomRefs2Array = new ArrayList<String>();
    IntVector bondFlagsArray = new IntVector();
    List<Object[]> bondXPropsArray = new ArrayList<Object[]>();
    Set<MolAtom> atomsWithHcount = new HashSet<MolAtom>();
    
	List<Integer> bondPropertyIdArray = new ArrayList<Integer>();
	/**
	 * propertyKey and propertyValue are appended together by PropertyReader.readBondProperties, so
	 * equal indexes form one pair. A null value marks a property with no data type.
	 */
	List<String> propertyKey = new ArrayList<String>();
	List<Object> propertyValue = new ArrayList<Object>();
}
