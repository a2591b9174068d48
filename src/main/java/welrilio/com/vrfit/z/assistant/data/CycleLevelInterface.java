package welrilio.com.vrfit.z.assistant.data;

/**
 * Maps a level on a bike with its own number of levels onto the sensor's 30 levels.
 */
public interface CycleLevelInterface {

    /**
     * Scales level out of max to the same share of 30, rounded, e.g. level 5 of 10 gives 15; the
     * result is kept within 1..30.
     */
    static int getLevel(int max, int level) {
        // The 30f keeps the division in float: 1 of 40 is 0.75, which rounds to 1. With max 0 and
        // a positive level the quotient is infinite and ends at 30.
        return Math.max(1, Math.min(30, Math.round(level * 30f / max)));
    }
}
