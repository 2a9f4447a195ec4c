package beldetia.calculations.clean;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the 2D clean: places the atoms by a simple walk of the graph,
 * it does not compute a real layout.
 */
public class Cleaner {
    private static final double BOND_LENGTH = 1.54;

    /**
     * Gives every atom 2D coordinates and sets the dimension to 2. Each
     * fragment is walked breadth first, the neighbours of an atom are spread
     * round it at bond length 1.54, and the fragments are put side by side.
     * @param graph the molecule graph
     * @param dim the requested dimension; this stand-in always cleans in 2D
     * @param opts clean options (not used)
     */
    public static void clean(MoleculeGraph graph, int dim, String opts) {
        int n = graph.getAtomCount();
        boolean[] placed = new boolean[n];
        double[] back = new double[n]; // direction from an atom to the atom it was reached from
        double left = 0;
        for (int s = 0; s < n; s++) {
            if (placed[s]) {
                continue;
            }
            List<Integer> frag = new ArrayList<Integer>();
            frag.add(s);
            placed[s] = true;
            graph.getAtom(s).setX(0);
            graph.getAtom(s).setY(0);
            back[s] = Math.PI;
            for (int q = 0; q < frag.size(); q++) {
                int i = frag.get(q);
                MolAtom a = graph.getAtom(i);
                int deg = a.getBondCount();
                int k = 0;
                for (int j = 0; j < deg; j++) {
                    int l = graph.indexOf(a.getLigand(j));
                    if (l < 0 || placed[l]) {
                        continue;
                    }
                    double angle = back[i] + 2 * Math.PI * ++k / deg;
                    MolAtom b = graph.getAtom(l);
                    b.setX(a.getX() + BOND_LENGTH * Math.cos(angle));
                    b.setY(a.getY() + BOND_LENGTH * Math.sin(angle));
                    back[l] = angle + Math.PI;
                    placed[l] = true;
                    frag.add(l);
                }
            }
            double minx = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            for (int i : frag) {
                minx = Math.min(minx, graph.getAtom(i).getX());
                maxx = Math.max(maxx, graph.getAtom(i).getX());
            }
            for (int i : frag) {
                MolAtom a = graph.getAtom(i);
                a.setX(a.getX() - minx + left);
            }
            left += maxx - minx + 2 * BOND_LENGTH;
        }
        graph.setDim(2);
    }
}
