package beldetia.struc;

/**
 * Marks a class that works with stereo values. The exporters write parities
 * (1 odd, 2 even, 3 either) and bond stereo flags (16 wedge, 32 hatch, 48 either)
 * as plain numbers, so the interface declares no constants.
 */
public interface StereoConstants {
}
