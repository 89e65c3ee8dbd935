/**
 * The open overlay (a dialog box with one label). Closing one whose leave flag is set ends the
 * round.
 */
final class Overlay {

    final int id;
    final boolean leave;
    final boolean flag;

    Overlay(int id, boolean leave, boolean flag) {
        this.id = id;
        this.leave = leave;
        this.flag = flag;
    }
}
