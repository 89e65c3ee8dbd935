/**
 * Mode 10's five stages (tiers 0 to 4) and how often each was marked played.
 */
final class StageProgress {

    final int[] marks = new int[5];

    // How many of the five stages are marked at least n times.
    int getStars(int n) {
        int stars = 0;
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] >= n) {
                stars++;
            }
        }
        return stars;
    }
}
