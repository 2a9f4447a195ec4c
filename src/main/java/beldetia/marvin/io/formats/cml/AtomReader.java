package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.smiles.SmartsAtomQuerifier;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static helpers that apply CML atom attributes to the atoms of a Molecule. In the per-atom array
 * readers the n-th whitespace-separated token belongs to the atom at index n. Tokens past the atom
 * count raise MolFormatException, and atoms past the last token keep their current values.
 * ParsedData.idAtomHash and atomIdHash are kept as inverse maps, so every method that swaps an
 * atom instance updates both.
 */
public class AtomReader {

    
    /**
     * A null value deselects the atom, "true" selects it, and any other non-null value leaves the
     * selection as it was.
     */
    static void setSelection(MolAtom a, String isSelected) {
	if(isSelected!=null) {
	    if(isSelected.equals("true")) a.setSelected(true);
	} else {
	    a.setSelected(false);
	}
    }


    
    /**
     * Appends each whitespace-separated token to the list. Returns false and adds nothing when the
     * value is null; an empty string returns true with nothing added.
     */
    static boolean readAtomRefs2(String array,
                                 List<String> bondAtomRefs2Array) {
        if(array!=null){
            StringTokenizer st = new StringTokenizer(array);
            while (st.hasMoreTokens()) {
                bondAtomRefs2Array.add(st.nextToken());
            }
            return true;
        }
        return false;
    }


    
    /**
     * The last slot of ligands is reserved for the parity string, as getRefsArray leaves it empty.
     * The array itself is stored under the atom, and a second call for the same atom replaces the
     * earlier entry.
     */
    static void readAtomParity(String[] ligands,
                               String s,
                               MolAtom a,
                               Map<MolAtom, String[]> atomParityHash)
	throws MolFormatException {

        if (s == null) {
            throw new MolFormatException("empty <atomParity> element");
        }
        ligands[ligands.length - 1] = s;

        atomParityHash.put(a, ligands);
    }

 	
    /**
     * The result is one longer than the token count, and its last element stays null for
     * readAtomParity to fill. Example: "a1 a2 a3" gives length 4 with index 3 null;
     * setAtomParities later reads refs[length-1] as the parity value.
     */
    static String[] getRefsArray(String refs) throws MolFormatException {
        if (refs == null) {
            throw new MolFormatException("Missing atom reference list attribute");
        }
        StringTokenizer st = new StringTokenizer(refs);
        String[] refsArray = new String[st.countTokens()+1];
        for (int i=0; i < refsArray.length-1; i++) {
            refsArray[i] = st.nextToken();
        }
        return refsArray;
    }

    


    /**
     * An unseen id gets the atom at index idAtomHash.size(), so new ids fill consecutive indices
     * in first-seen order. The atom starts as carbon and is registered in both maps;
     * setElementType changes the element later.
     */
    public static MolAtom createAtom(Molecule mol,
                                     ParsedData parsedData,
                                     String sid){
        MolAtom a = parsedData.idAtomHash.get(sid);
        if(a == null) {
            int i = parsedData.idAtomHash.size();
            a = mol.reuseAtom(6, i);
            parsedData.idAtomHash.put(sid, a);
            parsedData.atomIdHash.put(a, sid);
        }
        return a;
    }


        
    /**
     * Accepted forms are "-" (no outer atom), "n" (one outer ligand index) or "x,y" (two). A part
     * starting with 'a' is an atom id, not an index: it is parked in a query property and outer
     * index -1 is set until setLinkNodeOuters resolves it after bonds exist. The returned flag is
     * never reset, only raised. Example: "a3,5" stores "a3" for outer 0, sets outer 1 to 5 and
     * returns true.
     */
    static boolean storeLinkNodeOuters(MolAtom atom,
                                       String value,
                                       boolean needsUpdating) {
        boolean linkNodeRefNeedsUpdating = needsUpdating;
        int out1 = -1, out2=-1;

        // linkNodeOuterAtom
        int k = value.indexOf (',');
        if (k>0) {
            String value1 = value.substring(0, k);
            if (value1.charAt(0) == 'a') { 
                atom.setQProp("LINKNODE_OUTER0", value1);
                linkNodeRefNeedsUpdating = true;
            } else {
                out1 = Integer.parseInt(value1);
            }
            String value2 = value.substring(k+1);
            if (value2.charAt(0) == 'a') { 
                atom.setQProp("LINKNODE_OUTER1", value2);
                linkNodeRefNeedsUpdating = true;
            } else {
                out2 = Integer.parseInt(value2);
            }
        } else if (!value.equals("-")) {// 1 port
            out1 = Integer.parseInt(value);
        }
        atom.setLinkNodeOuterAtom(0, out1);
        atom.setLinkNodeOuterAtom(1, out2);
        return linkNodeRefNeedsUpdating;
    }


    /**
     * "X" and "R" map to fixed atom numbers. A symbol that numOf gives 0 for and that starts with
     * a digit becomes an attachment point whose order is the parsed number, e.g. "2" gives order
     * 2. If those digits do not parse as an int, atom number 0 is kept.
     */
    static void setElementType(MolAtom a, String sym) {
        if(sym.equals("X")){
            a.setAtno(137); // unknown atom
        }else if(sym.equals("R")){
            a.setAtno(134); // R-group
        } else {
            int atno = MolAtom.numOf(sym);
            if(atno == 0 && sym.length() > 0 && Character.isDigit(sym.charAt(0))){
                //this is an attachment point Rn
                try {
                    int value = Integer.parseInt(sym);
                    atno = 138;
                    a.setRgroupAttachmentPointOrder(value);                    
                }catch (NumberFormatException ex){}
            }
            a.setAtno(atno);
        }
    }


    
    /**
     * "both" is stored as 3. Value 0 clears the attachment with a null S-group, and 1 to 3 bind it
     * to the atom's S-group. Anything else, including non-numeric text, throws.
     */
    static void setAtomAttach(MolAtom a,
                              String s,
                              MoleculeGraph mol) throws MolFormatException {
        if(s.equals("both")){
            a.setAttach(3, ReaderUtil.getSgroup(a, mol));
        } else {
            int r = 0;
            try {
                r = Integer.parseInt(s);
            } catch(NumberFormatException ex){
                throw new MolFormatException("invalid attachmentPoint value");
            }

            if(r >=0 && r <=3){
                a.setAttach(r, r > 0 ? ReaderUtil.getSgroup(a, mol) : null);
            }else {
                throw new MolFormatException("invalid attachmentPoint value "+r);
            }

        }

    }

    
    /**
     * A ref of "0" means no S-group. Atoms sharing the same ref string share one S-group, which is
     * created on first sight: a superatom S-group if the atom is 134, otherwise a generic one. A
     * 134 atom not marked by rgroupRef counts as a contracted superatom placeholder.
     */
    static MolAtom setAtomSgroupRef(MoleculeGraph mol,
                                    int i,
                                    String s,
                                    Sgroup psg,
                                    boolean isRgroup,
                                    ParsedData parsedData) {
        if(s.equals("0")){
            return mol.getAtom(i);
        }

        MolAtom a = mol.getAtom(i);

        boolean contracted = !isRgroup &&
            a.getAtno() == 134;

        Map<String, Sgroup> sgroupHash = parsedData.atomSgroupRefHash;
	Sgroup sg = sgroupHash.get(s);
        
        Molecule pmol = psg != null ? psg.getParentMolecule() :
            (mol instanceof Molecule ? (Molecule)mol : null);
        if(sg == null){
            if(a.getAtno() == 134){
                sgroupHash.put(s, sg = new SuperatomSgroup(pmol,
                                                           !contracted));
            }else{
                sgroupHash.put(s, sg =
                               SgroupFactory.createSgroup(pmol, SgroupType.GENERIC));
            }
        }
        // type 0: superatom S-group
        if(contracted && sg.getType() == 0){
            SgroupAtom sa = ((SuperatomSgroup)sg).getSuperAtom();
            MolAtom old = mol.getAtom(i);
            String sid = parsedData.atomIdHash.get(old);
            parsedData.atomIdHash.remove(old);
            mol.setAtom(i, sa);
            parsedData.atomIdHash.put(sa, sid);
            parsedData.idAtomHash.put(sid, sa);
            return sa;
        }
        // The atom is attached to the S-group only if it is already present in the parent
        // molecule.
        if(pmol.indexOf(a) > -1){
            pmol.setSgroupParent(a, sg, true);
        }

        return a;
    }
 
    /**
     * Only a positive value is stored as R-group, and only then is true returned. 0 returns false
     * and leaves the atom unchanged; a negative or non-integer value throws.
     */
    static boolean setAtomRgroupRef(MolAtom a, String s) throws MolFormatException {
        int r = 0;
        try {
            r = Integer.parseInt(s);
        } catch(NumberFormatException ex){
            throw new MolFormatException("invalid rgroupRef");
        }

        if(r > 0){
            a.setRgroup(r);
            return true;
        }else if(r < 0){
            throw new MolFormatException("negative rgroupRef values are not allowed");
        }else{
            return false;
        }
    }

    /**
     * "abs" gives 1, an "or" prefix 2, an "and" prefix 3, and anything else ("none" included) 0. A
     * number after the prefix sets the group number, e.g. "and2" gives type 3, number 2. A bare or
     * non-numeric suffix leaves the number unchanged.
     */
    static void setAtomStereoGroup(MolAtom a, String s) {
        if(s.equals("abs")){
            a.setStereoGroupType(1);
        }else if(s.startsWith("and")){
            a.setStereoGroupType(3);
            try {
                int k = Integer.parseInt(s.substring(3));
                a.setStereoGroupNumber(k);
            } catch(NumberFormatException ex){
            }
        }else if(s.startsWith("or")){
            a.setStereoGroupType(2);
            try {
                int k = Integer.parseInt(s.substring(2));
                a.setStereoGroupNumber(k);
            } catch(NumberFormatException ex){
            }
        }else{
            a.setStereoGroupType(0);
        }
    }

    /**
     * "Inv" gives 1, "Ret" gives 2, and every other token, "None" included, gives 0.
     */
    static void setAtomRxnStereo(MolAtom a, String s) {
        int k = 0;
        if(s.equals("Inv")){
            k = 1;
        }else if(s.equals("Ret")){
            k = 2;
        }
        a.setReactionStereo(k);
    }


    /**
     * The lookup uses the residue type already on the atom, so residue types must be read before
     * residue atom names. If the name lookup yields 0, a numeric name is used as the id; otherwise
     * 0 stays.
     */
    static void setResidueAtomId(MolAtom a, String s) {
        int r = a.getResidueType();
        int id = ResidueInfo.getAtomId(r, s);
        if(id == 0){
            //try to reconvert id
            try {
                id = Integer.parseInt(s);
            }catch (NumberFormatException ex){}
        }
        a.setResidueAtomId(id);
    }

    /**
     * "0" means no residue. Other identifiers get 1, 2, 3… in first-seen order across the shared
     * map, so separate calls number consistently. Example: "A B A 0" gives 1, 2, 1, 0.
     */
    static void setResidueSeq(MolAtom a, String s,  Map<String, Integer> hash) {
        if(s.equals("0")){
            a.setResidueSeq(0);
        } else {
            Integer k = hash.get(s);
            if(k == null){
                k = hash.size() + 1;
                hash.put(s, k);
            }
            a.setResidueSeq(k);
        }
    }


    
    /**
     * When residueTypeOf yields 0, "UNK" followed by digits gives that number, e.g. "UNK42" gives
     * 42. An unparsable suffix keeps the looked-up value.
     */
    static void setResidueType(MolAtom a, String s){
        int r = Molecule.residueTypeOf(s);
        if(r == 0 && s.startsWith("UNK") && s.length() != 3){
            try {
                String sr = s.substring(3);
                r = Integer.parseInt(sr);
            } catch(NumberFormatException ex){}
        }
        a.setResidueType(r);
    }

    /**
     * Only the exact token "1" turns the preference on.
     */
    public static void setSpecIsotopeSymbolPreferred(MolAtom a, String s){
        a.setSpecIsotopeSymbolPreferred(s.equals("1"));
    }

    /**
     * "triplet" and "divalent3" give the same value. A non-integer token that is not a listed name
     * gives 0.
     */
    static void setAtomRadical(MolAtom a, String s){
        if(s.equals("monovalent")){
            a.setRadical(1);
        }else if(s.equals("divalent")){
            a.setRadical(2);
        }else if(s.equals("divalent1")){
            a.setRadical(6);
        }else if(s.equals("divalent3")){
            a.setRadical(10);
        }else if(s.equals("triplet")){
            a.setRadical(10);
        }else if(s.equals("trivalent")){
            a.setRadical(3);
        }else if(s.equals("trivalent2")){
            a.setRadical(7);
        }else if(s.equals("trivalent4")){
            a.setRadical(11);
        } else {
            int r = 0;
            try {
                r = Integer.parseInt(s);
            } catch(NumberFormatException ex){}

            a.setRadical(r);
        }
    }    


    /**
     * A ',' separator makes an atom list, anything else a NOT list. Each element must resolve to
     * atomic number 1 to 109 or the whole value is rejected. Empty pieces between separators are
     * skipped, so "L," yields an empty list.
     */
    static void readAtomList(MolAtom a, char sep, String v)
	throws MolFormatException{
        StringTokenizer st = new StringTokenizer(v, "" + sep);
	a.setAtno(sep == ',' ? 128 : 129); // atom list or NOT list
        IntVector olist = new IntVector();
        while(st.hasMoreElements()){
            String s = st.nextToken();
            int atno = MolAtom.numOf(s);
            if(atno < 1 || atno > 109){
                throw new MolFormatException("unknown element in atom list: "+s);
            }
            olist.add(atno);
        }
        int[] list = olist.toArray();
        a.setList(list);
    }

    /**
     * Layout: an optional head ("L," or "L!" list up to ':' or the end, or "A:"/"Q:"), then
     * ';'-separated properties, with an optional "str:" tail holding the query string to the end.
     * "0" means no query properties. listEndIndex points at the ':' ending the head, so the
     * properties start one character after it.
     */
    static void setAtomQueryProps(MolAtom a, String str) throws MolFormatException {
        String v = str;
        if(!v.equals("0")){
            int listEndIndex = 0;
            if(v.startsWith("L!") || v.startsWith("L,")){
                listEndIndex = v.indexOf(':');
                if(listEndIndex < 0){
                    listEndIndex = v.length();
                }
                readAtomList(a, v.charAt(1), v.substring(2, listEndIndex));
            }else if(v.startsWith("A:")){
                listEndIndex = 1;
                a.setAtno(131);
            }else if(v.startsWith("Q:")){
                listEndIndex = 1;
                a.setAtno(132);
            }

            
            // The "str:" tail is cut off before the properties are parsed, because its text may
            // contain ';' and digits.
            int strIndex = v.indexOf("str:");
            if(strIndex >= 0){
                SmartsAtomQuerifier.setQuerystr(a, v.substring(strIndex + 4));
                v = v.substring(0, strIndex);
            }

            
            // A list that runs to the end of the value has no properties after it.
            if(listEndIndex == v.length()) return;
            if(listEndIndex > 0) v = v.substring(listEndIndex + 1);
            StringTokenizer st = new StringTokenizer(v, ";");
            while(st.hasMoreTokens()){
                String s = st.nextToken();
                int digiti;
                // The property name is the prefix before the first '*', '-', '+' or digit, and the
                // rest must be an integer. Example: "H2;v3" sets query property H to 2 and valence
                // to 3.
                for(digiti = 0; digiti < s.length(); digiti++){
                    char c = s.charAt(digiti);
                    if(c == '*' || c == '-' || c == '+' ||
                       (c >= '0' && c <= '9')){
                        break;
                    }
                }
                String prop = s.substring(0, digiti);
                int i;
                // These tokens carry no plain integer argument, so they get fixed codes: 0 for the
                // "-1" forms and -2 for the "*" forms.
                if(s.equals("s-1") || s.equals("rb-1")){
                    i = 0;
                }else if(s.equals("s*") || s.equals("rb*")){
                    i = -2;
                }else{

                    try {
                        i = Integer.parseInt(s.substring(digiti));
                    } catch(NumberFormatException ex){
                        throw new MolFormatException("SMARTS or MDL property does not have an integer argument");
                    }
                }
                if(prop.equals("v")){
                    a.setValenceProp(i);
                } else{
                    a.setQProp(prop, i);
                }
            }
        }
    }   


    /**
     * "0" yields null, meaning the property is absent. "." yields the empty string, since an empty
     * token cannot appear in a space-separated list. For atom 131, a value wrapped in single
     * quotes has the quotes stripped before unescaping.
     */
    static String getUnescapedProperty(MolAtom a, String prop) {
        String v = prop;
        if(!v.equals("0")){
            if(a.getAtno() == 131 && v.length() > 2 &&
               v.charAt(0) == '\''  && v.endsWith("'")){
                v = EncodingUtil.unescape(v.substring(1, v.length() - 1));
            }else{
                v = v.equals(".") ? "" : EncodingUtil.unescape(v);
            }
            return v;
        }else{
            return null;
        }
    }

    
    public static void setAtomExtraLabel(MolAtom a, String label){
        String v = getUnescapedProperty(a, label);
        if(v != null) a.setExtraLabel(v);
    }


    public static void setAtomAlias(MolAtom a, String prop){
        String v = getUnescapedProperty(a, prop);
        if(v != null) a.setAliasstr(v);
    }

    /**
     * "0" leaves the atom untouched. Any other value turns it into a pseudo atom whose unescaped
     * name, or "" for ".", becomes the alias.
     */
    public static void setPseudoAtomName(MolAtom a, String name){
        String v = name;
        if(!v.equals("0")){
            a.setAtno(136); // pseudo atom
            v = v.equals(".") ? "" : EncodingUtil.unescape(v);
            a.setAliasstr(v);
        }
    }

    /**
     * The value is either a single integer, giving the maximum number
     * of repetitions (the minimum is then 1), or a pair of integers
     * separated by -, where the first value is the minimum and the
     * second is the maximum number of repetitions.
     */
    public static void setLinkNodeRep(MolAtom a, String s) {
        // Only a '-' after the first character splits the value. Examples: "2-4" gives min 2, max
        // 4, and "3" gives min 1, max 3. Non-numeric parts throw NumberFormatException.
        int k = s.indexOf('-');
        int min = 1, max = 1;
        if(k > 0) {
            min = Integer.parseInt(s.substring(0, k));
            max = Integer.parseInt(s.substring(k + 1));
        } else {
            max = Integer.parseInt(s);
        }
        a.setMinRepetitions(min);
        a.setMaxRepetitions(max);
    }



    /**
     * This is an array of atom identifiers separated by spaces.
     * For the i-th identifier the i-th atom of the molecule is reused
     * (or created) as a carbon atom, and the identifier is registered
     * for it in both directions. Returns the number of identifiers read.
     */
    public static int readAtomIdentifiers(Molecule mol,
                          ParsedData parsedData,
                          String array
                          )throws MolFormatException{
        // The token position is the atom index, which aligns every later per-atom array with these
        // ids.
        StringTokenizer st = new StringTokenizer(array);
        int i = 0;
        Map<String, MolAtom> h = parsedData.idAtomHash;
        Map<MolAtom, String> idHash = parsedData.atomIdHash;
        while (st.hasMoreTokens()) {
            String id = st.nextToken();
            
            MolAtom a = mol.reuseAtom(6, i);
            h.put(id, a);
            idHash.put(a, id);
            i++;
        }
        return i;
    }

   /**
     * The document contains a space separated list of tokens;
     * "true" marks the corresponding atom as selected, any other
     * token as not selected.
     */
    public static void readIsSelected(Molecule mol,
                              String array
                              )throws MolFormatException{
        StringTokenizer st = new StringTokenizer(array);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if(s.equals("true")) {
		    mol.getAtom(i).setSelected(true);
		} else {
		    mol.getAtom(i).setSelected(false);
		}
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute isSelected", e);
        }       
    }


    /**
     * The document contains element symbols, "X" for unknown atoms,
     * "R" for R-groups and integers for attachment points.
    */ 
    public static void readElementTypes(Molecule mol,
                              String array
                              )throws MolFormatException{
        StringTokenizer st = new StringTokenizer(array);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String sym = st.nextToken();
                
                setElementType(mol.getAtom(i), sym);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute elementType", e);
        }
    }


    /**
     * The document contains a space separated list of tokens;
     * "l" marks the corresponding atom as a leaving group atom.
     */
    public static void readLeavingAtom(Molecule mol,
                              String array,
                              ParsedData parsedData
                              )throws MolFormatException{
        // A token "l" replaces the atom instance with a LeavingGroupAtom built only from its
        // atomic number. Both id maps are moved to the new instance, so any later lookup by id
        // reaches it.
        StringTokenizer st = new StringTokenizer(array);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String isLeavingAtom = st.nextToken();
                if(isLeavingAtom.equals("l")) {
                    String atomId = parsedData.atomIdHash.get(mol.getAtom(i));
                    LeavingGroupAtom leavingAtom = new LeavingGroupAtom(mol.getAtom(i).getAtno());
                    parsedData.atomIdHash.remove(mol.getAtom(i));
                    mol.setAtom(i, leavingAtom);
                    parsedData.idAtomHash.remove(atomId);
                    parsedData.atomIdHash.put(leavingAtom, atomId);
                    parsedData.idAtomHash.put(atomId, leavingAtom);
                }
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute leavingGroupAtom", e);
        }

    }

    
    /**
     * The document contains an array of space separated integers.
     *  
     */

    public static boolean[] readRgroupReferences(Molecule mol,
                                                 String array
                                                 )throws MolFormatException{
        // The array has one entry per current atom. An entry is true only where a positive R-group
        // was set, and entries past the last token stay false.
        boolean[] isRgroup = new boolean[mol.getAtomCount()];
        StringTokenizer st = new StringTokenizer(array);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                
                isRgroup[i] = setAtomRgroupRef(mol.getAtom(i), s);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute rgroupRef", e);
        }
        
        return isRgroup;
    }


    /**
     * The document contains an array of integers from 0 to 3 and "both"s.
     */ 

    public static void readAttachmentPoints(Molecule mol,
                              String array
                              )throws MolFormatException{
        StringTokenizer st = new StringTokenizer(array);
        int i = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomAttach(mol.getAtom(i), s, mol);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute attachmentPoint or sgroupAttachmentPoint", e);
        }

    }


    /**
     * This is an array of integers separated by spaces. Array length
     * should be equal to that of the number of atoms in molecule.
     * Each integer gives the R-group attachment point order of the
     * corresponding atom.
     */

    public static void readAttachmentOrders(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {

	    while (st.hasMoreTokens()) {
		String s = st.nextToken();
		int order = Integer.valueOf(s);
		mol.getAtom(i).setRgroupAttachmentPointOrder(order);
		i++;
	    }
	} catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute attachmentOrder", e);
	}
    }

    /**
     * This is an array of integers separated by spaces. Array length
     * should be equal to that of the number of atoms in molecule.
     * Each integer gives the isotope of the corresponding atom.
     * Reading stops at the first token that is not an integer.
     */
    public static void readIsotopes(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int iso = Integer.parseInt(s);
                mol.getAtom(i).setMassno(iso);
                i++;
            }
        } catch(NumberFormatException ex){
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute isotope", e);
	}
    }

    /**
     * This is an array of integers separated by spaces. Array length
     * should be equal to that of the number of atoms in molecule.
     * Each integer is the formal charge of the corresponding atom.
     * Reading stops at the first token that is not an integer.
     */

    public static void readFormalCharges(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
	    while (st.hasMoreTokens()) {
		String s = st.nextToken();
                // A leading '+' is removed before parsing, e.g. "+1" gives 1.
                if(s.charAt(0) == '+') s = s.substring(1);
		int chg = Integer.parseInt(s);
		mol.getAtom(i).setCharge(chg);
		i++;
	    }
        } catch(NumberFormatException ex){}
        catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute formalCharge", e);
	}

    }
    

    /**
     * Sets every atom's charge to 0. When run before readFormalCharges, atoms beyond the charge
     * list end up neutral.
     */
    public static void initCharges(Molecule mol) {
        for(int i = 0; i < mol.getAtomCount(); i++){
            mol.getAtom(i).setCharge(0);
        }
    }


    /**
     * This is an array of integers separated by spaces. Array length
     * should be equal to that of the number of atoms in molecule.
     * Each integer is the hydrogen count property of the corresponding
     * atom, and specifies the sum of the implicit and explicit
     * hydrogen atoms on an atom.
     */

    public static void readHydrogenCounts(Molecule mol,
                                          Set<MolAtom> atomsWithHcount,
                                          String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int hcount = Integer.parseInt(s);
                MolAtom a = mol.getAtom(i);
                // The token is the total H count, and the implicit part is derived as total minus
                // the explicit H already bonded. The explicit hydrogens must therefore be present
                // first: total 3 with 1 explicit H stores 2. The result is not clamped, so it can
                // go negative.
                int explicitH = a.getExplicitHcount();
                a.setImplicitHcount(hcount - explicitH);
                // The atom is recorded so callers know its count came from the input.
                atomsWithHcount.add(a);
                i++;
            }
        } catch(NumberFormatException ex){}
        catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute hydrogenCount", e);
        }
    }

    
    /**
     *    This is an array of
     *    integers separated by spaces. Array length should be equal to
     *    that of the number of atoms in molecule. Each integer is the
     *    mrv valence property of the corresponding atom.
     */


    public static void readMrvValences(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // "-" leaves the atom's valence unset but still advances to the next atom.
                if(!s.equals("-")){                    
                    int v = Integer.parseInt(s);
                    MolAtom a = mol.getAtom(i);
                    a.setValenceProp(v);
                }
                i++;
            }
        } catch(NumberFormatException ex){}
        catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvValence", e);
        }
    }


    /**
     * This is an array of
     * tokens separated by spaces. Array length should be equal to
     * that of the number of atoms in molecule. Each token is a residue
     * code, which is converted to the corresponding residue type, or
     * "UNK" followed by the residue type as an integer.
     */
    
    public static void readResidueTypes(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setResidueType(mol.getAtom(i), s);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute residueType", e);
        }
    }


    /**
     * This is an array of tokens separated by spaces. Array length
     * should be equal to that of the number of atoms in molecule.
     * Each token is the residue identifier of the corresponding atom,
     * i.e. the same token is given for all the atoms which belong to
     * the same residue. Identifier 0 means no residue; other
     * identifiers are numbered in the order of their first occurrence.
     */
    public static void readResidueIdentifiers(Molecule mol,
                                              Map<String, Integer> atomResidueIdHash,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {

            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setResidueSeq(mol.getAtom(i), s, atomResidueIdHash);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute residueId", e);
	}
    }
    

    
    /**
     * This is an array of
     * strings separated by spaces. Array length should be equal to
     * that of the number of atoms in molecule. All strings are
     * converted to atom codes according to the atom's residue type. 
     */
    
     public static void readResidueAtomNames(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                MolAtom a = mol.getAtom(i);
                setResidueAtomId(a, s);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute residueAtomName", e);
	}
    }


    /**
     * This is an array of integers separated by spaces. Array length
     * should be equal to that of  the number of atoms in molecule.
     * Each integer is the atom map of the corresponding atom.
     * Reading stops at the first token that is not an integer.
     */ 


    public static void readMrvMappings(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
                int map = Integer.parseInt(s);
		mol.getAtom(i).setAtomMap(map);
                i++;
            }
        } catch(NumberFormatException ex){
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvMap", e);
        }
    }

    /**
     * This is an array of tokens separated 
     * by spaces. Array length should be equal to that of the number
     * of atoms in molecule. Each token refers to either "Inv", "Ret" 
     * or "None" and has the atom property giving the reaction sterecode
     * of the corresponding atom.
     */

    public static void readReactionStereos(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                setAtomRxnStereo(mol.getAtom(i), s);
                i++;
            }

        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute reactionStereo", e);
        }
    }


    /**
     * This is an array of tokens separated by spaces. Array length should be equal to that of the number of atoms in molecule. Each token refers to either "abs", "and", "or" or "none", where "and" and "or" may be followed by the stereo group number. The atoms which have the same value form part of the same stereo group.
     * 
     */


    public static void readMrvStereoGroups(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		setAtomStereoGroup(mol.getAtom(i), s);
                i++;
            }
        }catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvStereoGroup", e);
        }

    }

    /**
     * This is an array of tokens separated by spaces. Array length
     * should be equal to that of the number of atoms of the document.
     * The token "1" means that the isotope symbol is preferred for
     * the corresponding atom, any other token means it is not.
     *
     */

    public static void readMrvSpecIsotopes(Molecule mol,
                              String array
                              )throws MolFormatException{
        StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
                setSpecIsotopeSymbolPreferred(mol.getAtom(i), s);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSpecIsotopeSymbolPreferred", e);
        }
    }

    /**
     * This is an array of tokens separated by spaces. Array length should be equal to that of the number of atoms in molecule. The token may be "monovalent", "divalent", "divalent1", "divalent3", "triplet", "trivalent", "trivalent2", "trivalent4" or an integer radical value. These tokens identify the radical type of the atoms.
     */


    public static void readRadicals(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		setAtomRadical(mol.getAtom(i), s);
                i++;
            }
        }catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute radical", e);
        }

    }

    /**
     * This is an array of integers separated by spaces. Array length
     *  should be equal to that of the number of atoms in molecule.
     *  Each integer specifies the lone pair property. 
     * 
     */

    public static void readLonePairs(Molecule mol,
                              String array
                              )throws MolFormatException{
        StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
                mol.getAtom(i).setElectronProp(Integer.valueOf(s));
                i++;
            }
        }catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute lonePair", e);
        }
    }
   
/**
 * An array of strings separated by spaces. Array length should be 
 * equal to that of the number of atoms in molecule. Strings give 
 * values of SMARTS or MDL compatible atom query properties.
 */

    public static void readMrvQueryProps(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		setAtomQueryProps(mol.getAtom(i), s);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvQueryProps", e);
        }
    }


  /**
     * An array of strings separated by spaces.
     */


    public static void readMrvAliasValues(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		setAtomAlias(mol.getAtom(i), s);
                i++;
            }
        }catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvAlias", e);
        }
    }


    /**
     * An array of strings separated by spaces. Array length should be equal to that of the number of atoms in molecule. Each string optionally gives an additional label to the corresponding atom.
     *
     * 
     */


    public static void readMrvExtraLabels(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		setAtomExtraLabel(mol.getAtom(i), s);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvExtraLabel", e);
        }
    }
    /**
     * An array of strings separated by spaces. Array length should be equal to that of the number of atoms in molecule. Each string gives the pseudo atom property  of the corresponding atom.
     *
     * 
     */


    public static void readMrvPseudos(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		setPseudoAtomName(mol.getAtom(i), s);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvPseudo", e);
        }
    }

     /**
     * An array of integers separated by spaces. Array length should be equal to that of the number of atoms in molecule. Each integer gives the set sequence number of the corresponding atom.
     * 
     */


    public static void readMrvSetSeq(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		int k = Integer.parseInt(s);
                mol.getAtom(i).setSetSeq(k);
                i++;
            }
        }catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSetSeq", e);
        }
    }


     /**
     * An array of integers separated by spaces. Array length should be equal to that of the number of atoms in molecule. Each integer gives the extra label set sequence number of the corresponding atom.
     * 
     */


    public static void readMrvSetExtraLabelSeq(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		int k = Integer.parseInt(s);
                mol.getAtom(i).setExtraLabelSetSeq(k);
                i++;
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSetExtraLabelSeq", e);
        }
    }

    /**
     * An array of strings separated by spaces. Array length should be equal to that of the number of atoms in molecule. Each string gives the minimum and maximum numbers of repetitions along the stored link node block. A single number gives the maximum, with a minimum of 1.
     * 
     */

    public static void readMrvLinkNodeRepetitions(Molecule mol,
                              String array
                              )throws MolFormatException{
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		setLinkNodeRep(mol.getAtom(i), s);
                i++;
            }
        }catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvLinkNodeRep", e);
        }
    }




    /**
     * An array of strings separated by spaces. Array length should be equal to that of the number of atoms in molecule.  Each string optionally gives the two outer atoms connected to the corresponding atom (if it is a link node). 
     *
     * 
     */


    public static boolean readMrvLinkNodeOutValues(Molecule mol,
                              String array,
                              boolean needsUpdating
                              )throws MolFormatException{
        boolean linkNodeRefNeedsUpdating=needsUpdating;
	StringTokenizer st = new StringTokenizer(array);
	int i = 0;
	try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
		linkNodeRefNeedsUpdating =
                    storeLinkNodeOuters(mol.getAtom(i), s, linkNodeRefNeedsUpdating);
                i++;
            }
        }catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvLinkNodeOut", e);

        }
        return linkNodeRefNeedsUpdating;
    }


    /**
     * i is the number of coordinate axes given and j the axis this array fills (0 x, 1 y,
     * otherwise z). Two axes raise the dimension to at least 2, and three axes set it to 3.
     * Example: dimension 0 with i=2 returns 2, and dimension 3 with i=2 stays 3.
     */
    public static int readCoordinates(Molecule mol, int dimension,
                                      int i, int j, String array
                              )throws MolFormatException{
        int newDimension = dimension;
        if(i == 2 && dimension < 2){
            newDimension = 2;
        }else if(i == 3){
            newDimension = 3;
        }
        StringTokenizer st = new StringTokenizer(array);
        int k = 0;
        try {
            while (st.hasMoreTokens()) {
                String s = st.nextToken();     
                MolAtom a = mol.getAtom(k);
                // Unlike the other readers, a non-numeric value skips only that atom, and the
                // index still advances.
                try {
                    double v = Double.valueOf(s).doubleValue();
                    if(j == 0){
                        a.setX(v);
                    } else if(j == 1){
                        a.setY(v);
                    } else {
                        a.setZ(v);
                    }                
                } catch(NumberFormatException ex){}
                k++;
            }
        } catch(IndexOutOfBoundsException e) {
 
            throw new MolFormatException("Reference to non-existing atom index in input in atom coordinate attributes", e);    

        }       

        return newDimension;
    }


    /**
     * Turns the atom ids parked by storeLinkNodeOuters into ligand indices and clears the parked
     * properties. It must run after bonds exist, because the index is the referenced atom's
     * position among this atom's ligands.
     */
    public static void setLinkNodeOuters(Molecule mol,
                                         ParsedData parsedData,
                                         boolean linkNodeRefNeedsUpdating
                                         )throws MolFormatException {
        try {// resolves outer atom references stored by atom id
            if (linkNodeRefNeedsUpdating) {
                int ac = mol.getAtomCount();
                for (int i=0; i<ac;i++) {
		    MolAtom atom = mol.getAtom(i);
		    Object aRef = atom.getQProp("LINKNODE_OUTER0");
		    if (aRef != null) {
			MolAtom aa = parsedData.idAtomHash.get(aRef);
			int outer0 = atom.getLigandIndex(aa);
			atom.setLinkNodeOuterAtom(0, outer0);
			atom.setQProp("LINKNODE_OUTER0", null);
		    }
		    aRef = atom.getQProp("LINKNODE_OUTER1");
		    if (aRef != null) {
			MolAtom aa = parsedData.idAtomHash.get(aRef);
			int outer1 = atom.getLigandIndex(aa);
			atom.setLinkNodeOuterAtom(1, outer1);
			atom.setQProp("LINKNODE_OUTER1", null);
		    }
                }
            }

        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in link node outer information", e);
        }
    }

    public static void processLigandOrderHash(Molecule mol,
                                              ParsedData parsedData
                                              )throws MolFormatException {
        try {
            for(int i = 0; i < mol.getAtomCount(); i++){
                MolAtom atom = mol.getAtom(i);
                // Only 134 atoms take a ligand order, and positions are numbered from 1 in token
                // order.
                if(atom.getAtno() == 134){
                    String refs = parsedData.ligandOrderHash.get(atom);
                    if(refs != null && refs.length() > 0){
                        StringTokenizer st = new StringTokenizer(refs);
                        int j = 1;
                        while(st.hasMoreTokens()){
                            String atomId = st.nextToken();
                            MolAtom ligand = parsedData.idAtomHash.get(atomId);
                            atom.setLigandOrder(j, ligand);
                            j++;
                        }
                    }
                }
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in ligand order information", e);
        }
    }

    /**
     * For each atom, refs holds the ligand ids followed by the parity string. "1" gives 1, "-1"
     * gives -1, and anything else gives 0. The value is multiplied by the sign of the listed
     * ligand order relative to the atom's own ligand indices, so bonds must be built first.
     */
    public static void setAtomParities(MoleculeGraph molg,
                                       ParsedData parsedData
                                       )throws MolFormatException {
        Map<MolAtom, String[]> parities = parsedData.atomParityHash;
        Map<String, MolAtom> atomsById = parsedData.idAtomHash;
        Iterator<MolAtom> keys = parities.keySet().iterator();
        try {
            while (keys.hasNext()) {
                MolAtom a = keys.next();
                String[] refs = parities.get(a);
                int[] order = new int[refs.length-1];
                for (int i=0; i<order.length; i++) {
                    MolAtom aa =  atomsById.get(refs[i]);
                    order[i] = a.getLigandIndex(aa);
                }
                String sparity = refs[order.length];
                int parity = 0;
                if (sparity.equals("1")) parity = 1;
                else if (sparity.equals("-1")) parity = -1;
                int sign = 0;
                // With three listed ligands, Integer.MAX_VALUE stands for the implicit fourth
                // ligand, ranking it after all real indices. Any count other than 3 or 4 leaves
                // sign 0 and hence parity 0.
                if(order.length == 3) {
		    sign = MolAtom.paritySign(order[0], order[1], order[2],
					      Integer.MAX_VALUE); // implicit fourth ligand
		}
                else if(order.length == 4) {
		    sign = MolAtom.paritySign(order[0], order[1], order[2],
					      order[3]);
		}
                parity = parity * sign;
		int i = molg.indexOf(a);
                // The stored code is 1 for +1, 2 for -1 and 0 when no parity is stored.
                molg.setParity(i,parity == -1 ? 2 : (parity == 1 ? 1 : 0));
            }
        } catch(IndexOutOfBoundsException e){
            throw new MolFormatException("Reference to non-existing atom index in input in atom parity information", e);
        }
    }

    
    /**
     * Does the same instance swap as readLeavingAtom for a single atom: the replacement keeps the
     * index and the atom id, and only the atomic number is passed to it.
     */
    public static void setLeavingGroupAtom(MolAtom atom,
                                           Molecule mol,
                                           ParsedData parsedData) {
        String atomId = parsedData.atomIdHash.get(atom);
        LeavingGroupAtom leavingAtom = 
            new LeavingGroupAtom(atom.getAtno());
        mol.setAtom(mol.indexOf(atom), leavingAtom);
        parsedData.atomIdHash.remove(atom);
        parsedData.idAtomHash.remove(atomId);
        parsedData.atomIdHash.put(leavingAtom, atomId);
        parsedData.idAtomHash.put(atomId, leavingAtom);
    }

}
